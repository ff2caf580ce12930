/*
 * Singleton VariableTimeOutListener whose tracked entries are PacketAssembler objects. An entry
 * counts as expired once the current time reaches its maximum allowed heartbeat time.
 * handleExpired closes each expired assembler and dispatches ON_DISCONNECT with DISCONNECT to
 * TCPEventDispatcher. The tracking interval is given to the base class at construction and can be
 * changed later with setConnectionTrackerInterval.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPConnectionHeartBeatMonitor extends VariableTimeOutListener {

	private static final Logger LOGGER = Logger.getLogger(TCPConnectionHeartBeatMonitor.class.getName());
	private static final Logger MTLOGGER = Logger.getLogger("messagetracker");
	public static final TCPConnectionHeartBeatMonitor TRACKER = new TCPConnectionHeartBeatMonitor();
	
	/**
	 * TRACKER is built during class initialization while this is still 0, so the monitor starts
	 * with an interval of 0.
	 */
	private static long connectiontrackerinterval = 0;

	private TCPConnectionHeartBeatMonitor() {
		super("ConnectionHeartBeatMonitor", connectiontrackerinterval);
	}
	
	@Override
	public boolean isExpired(Object obj) {
		return (System.currentTimeMillis() >= ((PacketAssembler) obj).getMaxAllowedHeartBeatTime());
	}
	
	@Override
	public boolean isInvalidEntry(Object obj, long extime) {
		return ((PacketAssembler) obj).isInvalidHeartBeatTimeoutEntry(extime);
	}
	
	/**
	 * Updates both the static value and the interval field inherited from VariableTimeOutListener.
	 */
	public void setConnectionTrackerInterval(long time) {
		connectiontrackerinterval = time;
		interval = time;
	}
	
	@Override
	public void handleExpired(ArrayList expiredList) {
		LOGGER.log(Level.INFO, "Expired request list : "+expiredList.size());
		long readexpired = 0;
		Iterator it = expiredList.iterator();
		while(it.hasNext()){
			PacketAssembler pasm = (PacketAssembler) it.next();
			// Each entry has its own try block, so one failed close does not stop the rest.
			// readexpired counts every entry, including failed ones: with 3 expired entries and 1
			// failure, the log shows 3.
			try{
				pasm.close(false);
				TCPEventDispatcher.process(pasm, NioTCPConstants.ON_DISCONNECT, NioTCPConstants.DISCONNECT);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception during close "+e.getMessage());
			}
			readexpired++;
		}
		if(readexpired > 0) {
			MTLOGGER.log(Level.INFO, "Failed Heart Beat "+readexpired);
		}
	}

}
