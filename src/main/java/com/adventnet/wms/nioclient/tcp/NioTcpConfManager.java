/*
 * Process-wide static settings for the TCP client: debug flags, tracker intervals, handshake
 * limits, size values, and the single active stats handler. Most members are plain setters and
 * getters with no range checks, so a value takes effect as soon as it is set. setInfluxStatsObj
 * applies the rules for installing a handler. It starts NioStatsUpdater on the first handler it
 * accepts, and it starts the thread-pool stats updater that matches the handler type.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.wmsstats.NioStatsUpdater;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpApiStatsHandler;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpWmsStatsHandler;
import com.zoho.wms.servercommon.components.executor.TpeCommonStatsHandler;
import com.zoho.wms.servercommon.components.executor.TpeServerCommonStatsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NioTcpConfManager {
	
	private static Logger logger = Logger.getLogger(NioTcpConfManager.class.getName());
	
	private static boolean enableExceptionLogs = false;
	
	private static boolean tcpneteventdebug = false;
	
	private static boolean tcpreadwritedebug = false;
	
	private static boolean tcpclosereaddebug = false;
	
	/**
	 * Read through getConnectTimeOutListenerTimeInterval. The default is 10000.
	 */
	private static long connectTimeoutTrackerInterval = 10000;
	
	/**
	 * Thread-pool keep-alive time, in seconds as the setter's parameter states. The default is 5.
	 */
	private static int defaultTpeKeepaliveTimeInSeconds = 5;
	
	private static int handshakeTimeOutTrackerInterval = 10000;
	
	private static int handshakeMaxTime = 30000;
	
	private static long delaythreshold = 100;
		
	/**
	 * Both sizes stay -1 until setNetSize or setAppSize is called.
	 */
	private static int netsize = -1;
	
	private static int appsize = -1;
	
	/**
	 * The single active stats handler. It is replaced by setInfluxStatsObj and cleared by
	 * removeInfluxStatsObj.
	 */
	private static NioTcpAbstractStatsHandler nioTcpInfluxStats = null;
	
	/**
	 * Ensures NioStatsUpdater.init runs at most once per process through setInfluxStatsObj.
	 */
	private static boolean isStatsUpdaterInitialized = false;
	
	/**
	 * Default of 1. The setter stores any value without checking it.
	 */
	private static int maxOnDataPerCallback = 1;
	
	public static void enableExceptionLogs(boolean value) {
		enableExceptionLogs = value;
	}
	
	public static boolean isExceptionLogsEnabled() {
		return enableExceptionLogs;
	}
	
	public static void setTCPNetEventDebugEnabled(boolean res) {
		tcpneteventdebug = res;
	}
	
	public static boolean isNetEventDebugEnabled() {
		return tcpneteventdebug;
	}
	public static void setReadWriteDebugEnabled(boolean res) {
		tcpreadwritedebug = res;
	}

	public static boolean isReadWriteDebugEnabled() {
		return tcpreadwritedebug;
	}

	public static void setCloseReadDebugEnabled(boolean res) {
		tcpclosereaddebug = res;
	}
	
	public static boolean isCloseReadDebugEnabled() {
		return tcpclosereaddebug;
	}
	
	public static void setConnectTimeOutListenerTimeInterval(long interval) {
		connectTimeoutTrackerInterval = interval;
	}
	
	public static long getConnectTimeOutListenerTimeInterval() {
		return connectTimeoutTrackerInterval;
	}
	
	public static void setTpeKeepaliveTime(int valueInSeconds) {
		defaultTpeKeepaliveTimeInSeconds = valueInSeconds;
	}
	
	public static int getTpeKeepaliveTime() {
		return defaultTpeKeepaliveTimeInSeconds;
	}
	
	public static void setHandShakeTimeOutTrackerInterval(int value) {
		handshakeTimeOutTrackerInterval = value;
	}
	
	public static int getHandShakeTimeOutTrackerInterval() {
		return handshakeTimeOutTrackerInterval;
	}
	
	public static int getHandShakeMaxTime() {
		return handshakeMaxTime;
	}
	
	public static void setHandShakeMaxTime(int value) {
		handshakeMaxTime = value;
	}
	
	public static long getDelayThreshold() {
		return delaythreshold;
	}

	public static void setDelayThreshold(long size) {
		delaythreshold = size;
	}

	public static int getNetSize() {
		return netsize;
	}

	public static int getAppSize() {
		return appsize;
	}
	
	public static void setNetSize(int size) {
		netsize = size;
	}

	public static void setAppSize(int size) {
		appsize = size;
	}
	
	public static NioTcpAbstractStatsHandler getInfluxStatsObj() {
		return nioTcpInfluxStats;
	}
	
	/**
	 * Null is logged and ignored. Once a NioTcpWmsStatsHandler is installed, only another
	 * NioTcpWmsStatsHandler can replace it. Any handler can replace one of another type.
	 */
	public static void setInfluxStatsObj(NioTcpAbstractStatsHandler obj) {
		if(obj != null) {
			if(nioTcpInfluxStats != null && nioTcpInfluxStats instanceof NioTcpWmsStatsHandler) {
				if(!(obj instanceof NioTcpWmsStatsHandler)) {
					logger.log(Level.INFO, "NIOSTATS :: ServerCommonStatsHandler already initialized, ignoring this stats object!");
					return;
				}
			}
			nioTcpInfluxStats = obj;
			logger.log(Level.INFO, "NIOSTATS :: TCP Influx stats obj added successfully");
			
			if(!isStatsUpdaterInitialized) {
				NioStatsUpdater.init();
				isStatsUpdaterInitialized = true;
			}
			
			// A NioTcpWmsStatsHandler also forces MI stats on and starts the thread-pool stats
			// updater with the server-common handler. A NioTcpApiStatsHandler uses its own API
			// name and product. Other subclasses start no thread-pool updater.
			if(obj instanceof NioTcpWmsStatsHandler) {
				if(!NioConfManager.isMIStatsEnabled()) {
					NioConfManager.setMIStatsEnabled(true);
					logger.log(Level.INFO, "NIOSTATS :: mistats is enabled");
				}
				NIOCommonUtil.initWmsTpeStatsUpdater(TpeServerCommonStatsHandler.getInstance());
			} else if(obj instanceof NioTcpApiStatsHandler) {
				NIOCommonUtil.initWmsTpeStatsUpdater(TpeCommonStatsHandler.getInstance(obj.getApiName(), obj.getPrd()));
			}
		} else {
			logger.log(Level.INFO, "NIOSTATS :: stats handler value is NULL");
		}
	}
	
	/**
	 * isStatsUpdaterInitialized stays true after removal, so a later set does not call
	 * NioStatsUpdater.init again. Because the field becomes null, any handler type is then
	 * accepted.
	 */
	public static void removeInfluxStatsObj() {
		nioTcpInfluxStats = null;
		logger.log(Level.INFO, "TCP Influx stats obj removed.");
	}
	
	public static int getMaxOnDataPerCallback() {
		return maxOnDataPerCallback;
	}
	
	/**
	 * Returns the value just stored.
	 */
	public static int setMaxOnDataPerCallback(int value) {
		return maxOnDataPerCallback = value;
	}
}
