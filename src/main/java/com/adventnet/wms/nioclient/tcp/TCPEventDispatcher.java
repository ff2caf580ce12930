/*
 * Runs TCP connection callbacks (connect, connect failure, disconnect, handshake, data, close) for
 * a PacketAssembler on a named thread pool that is created once. The process overloads wrap their
 * arguments in an Event stamped with the submit time and hand it to the pool. The pool's
 * CBListener unpacks the Event and calls handleEvent, which runs callbacks for one connection one
 * at a time under its event lock, times them, and reports queue, processing and per-event times to
 * the connection's stats handler. Static atomic counters of new and closed connections by type are
 * shared by all pool threads, and the getters read and reset them.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;
import com.zoho.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.zoho.wms.servercommon.components.executor.WmsTask;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPEventDispatcher {
	private static Logger logger = Logger.getLogger(TCPEventDispatcher.class.getName());
	private static final Logger MSGTRACELOGGER = Logger.getLogger("msgtracelogger");
	/**
	 * Executor name, assigned by the first initialize; it is null until then.
	 */
	private static String threadName;
	/**
	 * Set only inside the synchronized initialize, so a second call never creates a second
	 * executor.
	 */
	private static boolean initialized = false;
	
	/**
	 * New-connection counters, incremented in handleEvent and drained to zero by the matching
	 * getters.
	 */
	private static AtomicInteger newConn_plain			= new AtomicInteger(0);
	private static AtomicInteger newConn_ssl			= new AtomicInteger(0);
	private static AtomicInteger newConn_tls			= new AtomicInteger(0);


	/**
	 * Closed-connection counters, drained by getters in the same way as the new-connection ones.
	 */
	private static AtomicInteger closedConn_plain		= new AtomicInteger(0);
	private static AtomicInteger closedConn_ssl			= new AtomicInteger(0);
	private static AtomicInteger closedConn_tls			= new AtomicInteger(0);

	
	
	
	/**
	 * Uses the same value for the minimum and maximum thread counts.
	 */
	public static synchronized void initialize(int threadCount) throws Exception {
		initialize(threadCount, threadCount);
	}
	
	/**
	 * Only the first call creates the executor, and later calls ignore their arguments; the
	 * maximum is whatever NIOCommonUtil.getMaxCount derives, and the LinkedBlockingQueue is
	 * unbounded, so submissions queue rather than being rejected for capacity.
	 */
	public static synchronized void initialize(int minThread, int maxThread) throws Exception {
		if (!initialized) {
			threadName = "NIO/TCPEventDispatcher";
			WMSTPExecutorFactory.createNewExecutor(threadName, minThread, NIOCommonUtil.getMaxCount(minThread, maxThread), NioTcpConfManager.getTpeKeepaliveTime(), new CBListener(), 1, new LinkedBlockingQueue<>());
			initialized = true;
		}
	}
	
	/**
	 * A value of -1 marks the error code and retry time as not supplied.
	 */
	public static void process(PacketAssembler pasm, int eventcode) {
		process(pasm, eventcode, -1, -1);
	}
	
	public static void process(PacketAssembler pasm, int eventcode, int errorcode) {
		process(pasm, eventcode, errorcode, -1);
	}
	
	public static void process(PacketAssembler pasm, int eventcode, long retrytimetaken) {
		process(pasm, eventcode, -1, retrytimetaken);
	}
	
	/**
	 * If nothing has initialized the pool yet, it is created with 5 threads. A failure to
	 * initialize or submit is logged, and that event is dropped.
	 */
	private static void process(PacketAssembler pasm, int eventcode, int errorcode, long retrytimetaken) {
		try {
			if(!initialized){
				initialize(5, 5);
			}
			WMSTPExecutorFactory.execute(threadName, new Event(pasm, eventcode, errorcode, retrytimetaken));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while sending TCP Callback :: threadName:"+threadName+", pasm:"+pasm+", eventCode:"+eventcode+", errorCode:"+errorcode+", retrytimetaken:"+retrytimetaken, e);
		}
	}
	
	/**
	 * Event counts and times start at zero, so every metric is reported on each call, and events
	 * that did not occur contribute a count and time of 0. An unknown event code matches no case,
	 * so only the total, processing and queue times are recorded.
	 */
	private static void handleEvent(PacketAssembler pasm, int eventcode, int errorcode, long retrytimetaken, long taskQueueTime) {
		long startTime = 0;
		long onCloseTime = 0;
		long onDataTime = 0;
		long onHandshakeTime = 0;
		long onDisconnectTime = 0;
		long onConnectFailureTime = 0;
		long onConnectTime = 0;

		int onCloseCount = 0;
		int onDataCount = 0;
		int onHandshakeCount = 0;
		int onDisconnectCount = 0;
		int onConnectFailureCount = 0;
		int onConnectCount = 0;

		// Taken before the lock is acquired, so the reported processing time includes any wait for
		// another thread handling the same connection.
		long inTime = System.currentTimeMillis();
		
		try {
	
			// The per-connection lock keeps pool threads from running two callbacks of one
			// connection at the same time, while different connections run in parallel.
			synchronized (pasm.getEventLock()) {
				
				startTime = System.currentTimeMillis();
				switch (eventcode) {
					case NioTCPConstants.ON_CONNECT:
						try {
							// Example: if the connection started at 1000 ms and this callback
							// starts at 1250 ms, timeuptoonconnectcb is recorded as 250.
							pasm.addStatsInReport("onconnectcallbacktime", startTime);
							NioTcpAbstractStatsHandler obj = null;
							if((obj = pasm.getStatsObj()) != null){
								obj.addNioTimeTaken(pasm.getLocalPort(), "timeuptoonconnectcb", startTime - pasm.getConnectStartTime());
							}
							pasm.onConnect();
							
						}finally {
							onConnectTime = (System.currentTimeMillis() - startTime);
							onConnectCount =1; 
							
							// New plain and TLS connections are counted here on connect, but new
							// SSL connections are counted only on handshake (ON_HANDSHAKE). Closes are
							// counted for all three types on both disconnect and close.
							if(pasm.isPlain()){
								newConn_plain.getAndIncrement();
							}else if(pasm.isTLS()){
								newConn_tls.getAndIncrement();
							}
							
						}
							
						
						delayMsgPrint("ON CONNECT", pasm, startTime, onConnectTime);
						break;
					case NioTCPConstants.ON_CONNECT_FAILURE:
						try {
								// retrytimetaken is -1 unless the caller used the overload that
								// takes a long.
								pasm.onConnectFailure(retrytimetaken);
						}finally {
							onConnectFailureTime = (System.currentTimeMillis() - startTime);
							onConnectFailureCount = 1;
						}
						delayMsgPrint("ON CONNECTFAILURE", pasm, startTime, onConnectFailureTime);
						break;
					case NioTCPConstants.ON_DISCONNECT:
						
						try {
							// errorcode is -1 unless the caller used the overload that takes an
							// int.
							pasm.onDisconnect(errorcode);
						}finally {
							onDisconnectTime = (System.currentTimeMillis() - startTime);
							onDisconnectCount = 1;
							
							if(pasm.isPlain()){
								closedConn_plain.getAndIncrement();
							}else if(pasm.isTLS()){
								closedConn_tls.getAndIncrement();
							}else if(pasm.isSSL()){
								closedConn_ssl.getAndIncrement();
							}
						}
						delayMsgPrint("ON DISCONNECT", pasm, startTime, onDisconnectTime);
						break;
					case NioTCPConstants.ON_HANDSHAKE:
						try {
							pasm.addStatsInReport("onhandshakecallbacktime", startTime);
							NioTcpAbstractStatsHandler obj = null;
							if((obj = pasm.getStatsObj()) != null){
								obj.addNioTimeTaken(pasm.getLocalPort(),"timeuptoonhandshakecb", startTime - pasm.getConnectStartTime());
							}
							pasm.onHandshake();
						}finally{
							onHandshakeTime = (System.currentTimeMillis() - startTime);
							onHandshakeCount = 1;
							
							if(pasm.isSSL()){
								newConn_ssl.getAndIncrement();
							}
						}
						delayMsgPrint("ON HANDSHAKE", pasm, startTime, onHandshakeTime);
						break;
					case NioTCPConstants.ON_DATA:
						try {
							byte[] data = null;
							// Deliver at most the configured number of queued packets per callback
							for (int i = 0; i < NioTcpConfManager.getMaxOnDataPerCallback() && (data = pasm.retrieveData()) != null; i++) {
								try{
									pasm.onData(data);
									onDataCount ++;
								}catch(Throwable tx){
									onDataCount ++;
									throw tx;
								}
								
							}
						} finally {
							onDataTime = (System.currentTimeMillis() - startTime);
							// This call is in the finally block, so it runs even when a packet
							// callback throws.
							pasm.invokeOnDataIfNeeded();
						}
						delayMsgPrint("ON DATA", pasm, startTime, onDataTime);
						break;
					case NioTCPConstants.ON_CLOSE:
						try {
							pasm.onClose();
						}finally {
							onCloseTime = (System.currentTimeMillis() - startTime);
							onCloseCount = 1;
							
							if(pasm.isPlain()){
								closedConn_plain.getAndIncrement();
							}else if(pasm.isTLS()){
								closedConn_tls.getAndIncrement();
							}else if(pasm.isSSL()){
								closedConn_ssl.getAndIncrement();
							}
						}
						delayMsgPrint("ON Close", pasm, startTime, onCloseTime);
						
						break;
				}
		    }
		}catch(Exception exp){
			logger.log(Level.SEVERE,"Exception while invoking callback",exp);
		}finally {
			// Example: with 30 ms in the queue and 20 ms here, the total reported is 50 ms.
			long processingTime = (System.currentTimeMillis() - inTime);
			addQOSStats(pasm.getStatsObj(), pasm.getLocalPort(), (processingTime + taskQueueTime), processingTime, taskQueueTime, onConnectTime, onConnectCount, onConnectFailureTime, onConnectFailureCount, onDisconnectTime, onDisconnectCount, onHandshakeTime, onHandshakeCount, onDataTime, onDataCount, onCloseTime, onCloseCount);
		}
	}
	
	/**
	 * Does nothing when the connection has no stats handler. The total, processing and queue
	 * metrics always count 1, and each event metric uses its own count.
	 */
	private static void addQOSStats(NioTcpAbstractStatsHandler statsObj, Integer port, Long totalTime, Long processingTime, Long taskqueueTime, Long connectTime, Integer connectCount, Long connectFailureTime, Integer connectFailureCount,Long disconnectTime, Integer disconnectCount, Long handshakeTime, Integer handshakeCount, Long dataTime, Integer dataCount, Long closeTime, Integer closeCount){
		if(statsObj != null){
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_total", totalTime, 1);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_processing", processingTime, 1);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_taskqueue", taskqueueTime, 1);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_connect", connectTime, connectCount);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_connectfailure", connectFailureTime, connectFailureCount);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_disconnect", disconnectTime, disconnectCount);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_handshake", handshakeTime, handshakeCount);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_data", dataTime, dataCount);
			statsObj.addTCPEventDispatcherStats(port, "nio_tcpeventdispatcher_close", closeTime, closeCount);
		}
	}
	
	/**
	 * This is the only public way to tell whether the pool has been created.
	 */
	public static boolean isWmsTpeInitialized(){
		return initialized;
	}
	
	private static class CBListener implements WmsTask {
		@Override
		public void handle(Object obj) {
			Event event = (Event)obj;
			// The queue time runs from the Event's construction in process to the moment a pool
			// thread picks it up.
			long taskQueueTime = (System.currentTimeMillis() - event.getInTime());
			handleEvent(event.getPasm(), event.getEventCode(), event.getErrorCode(), event.getRetryTimetaken(), taskQueueTime);
		}
	}
	
	/**
	 * Logs when the time taken is above the configured threshold, or for every event when
	 * net-event debug is enabled; both branches write the same message.
	 */
	private static void delayMsgPrint(String eventName, PacketAssembler pasm, long startTime, long timeTaken){
		if(timeTaken > NioTcpConfManager.getDelayThreshold()){
			 MSGTRACELOGGER.log(Level.INFO, "DELAY -> {0} Local Port {1} Server Name {2} Start Time {3} Time taken {4} ms", new Object[]{eventName, pasm.getLocalPort(), pasm.getServerName(), new Date(startTime), timeTaken});
			 
		}else if( NioTcpConfManager.isNetEventDebugEnabled()){
			 MSGTRACELOGGER.log(Level.INFO, "DELAY -> {0} Local Port {1} Server Name {2} Start Time {3} Time taken {4} ms", new Object[]{eventName, pasm.getLocalPort(), pasm.getServerName(), new Date(startTime), timeTaken});
			
		}
		
	}
	
	/**
	 * getAndSet(0) reads and resets the counter in one atomic step, so each call returns only the
	 * connections counted since the previous call.
	 */
	public static int getPlainNewConnection(){
		 return newConn_plain.getAndSet(0);
	}
	
	public static int getSSLNewConnection(){
		return newConn_ssl.getAndSet(0);
	}
	
	public static int getTLSNewConnection(){
		return newConn_tls.getAndSet(0);
	}
	
	public static int getPlainClosedConnection(){
		 return closedConn_plain.getAndSet(0);
	}
	
	public static int getTLSClosedConnection(){
		 return closedConn_tls.getAndSet(0);
	}
	
	public static int getSSLClosedConnection(){
		 return closedConn_ssl.getAndSet(0);
	}
	
	
	
	
	/**
	 * Carries one callback request from process to a pool thread, along with the time it was
	 * created, for measuring how long it waited in the queue.
	 */
	private static class Event implements Serializable{
		
		private PacketAssembler pasm;
		private int eventcode;
		private int errorcode = -1;
		private long retrytimetaken;
		private long inTime = 0;
		
		private Event(PacketAssembler pasm, int eventcode, int errorcode, long retrytimetaken){
			this.pasm = pasm;
			this.eventcode = eventcode;
			this.errorcode = errorcode;
			this.retrytimetaken = retrytimetaken;
			// Recorded when process builds the Event, just before it is submitted to the executor.
			inTime = System.currentTimeMillis();
		}
		
		private PacketAssembler getPasm() {
			return pasm;
		}
		
		private int getEventCode() {
			return eventcode;
		}
		
		private int getErrorCode() {
			return errorcode;
		}
		private long getRetryTimetaken() {
			return retrytimetaken;
		}
		
		private long getInTime() {
			return inTime;
		}
	}
}
