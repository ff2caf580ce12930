/*
 * A daemon timer calls push every 60 seconds, starting 60 seconds after init. Each push drains
 * three sources: the stats handler from NioTcpConfManager (its time and count sums per key), the
 * per-port connection counts from NIOCommonUtil, and, when a TPE handler is registered, each
 * executor's active, queued and completed counts. Both draining calls swap in a fresh table, so
 * each sum goes out once. Any exception is logged as a warning instead of leaving push.
 */
package com.adventnet.wms.nioclient.wmsstats;

import com.adventnet.wms.nioclient.tcp.NioTcpConfManager;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;
import com.zoho.wms.servercommon.components.executor.TpeCommonStatsHandler;
import com.zoho.wms.servercommon.components.executor.WMSTPExecutorFactory;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pushes the gathered NIO figures once a period. The metrics server is not part of this library:
 * the "niostats" logger stands in for it.
 */
public class NioStatsUpdater {

	private static final Logger STATSLOGGER = Logger.getLogger("niostats");
	private static final long PERIOD = 60000;
	private static Timer timer = null;

	/**
	 * Synchronized together with the null check, so repeated or concurrent calls start only one
	 * timer; the daemon flag keeps it from holding the JVM open.
	 */
	public static synchronized void init() {
		if(timer == null) {
			timer = new Timer("NioStatsUpdater", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					push();
				}
			}, PERIOD, PERIOD);
		}
	}

	public static void push() {
		try {
			NioTcpAbstractStatsHandler handler = NioTcpConfManager.getInfluxStatsObj();
			if(handler != null) {
				for(Map.Entry<String, long[]> entry : handler.getAndResetStats().entrySet()) {
					// The array is the {time, count} pair summed by addTCPEventDispatcherStats,
					// keyed "port/name", so a line reads like "wms/wms 5000/connect time=12
					// count=3".
					STATSLOGGER.log(Level.INFO, "{0}/{1} {2} time={3} count={4}", new Object[]{handler.getPrd(), handler.getApiName(), entry.getKey(), entry.getValue()[0], entry.getValue()[1]});
				}
			}
			for(Map.Entry<String, AtomicInteger> entry : NIOCommonUtil.getAndResetMIRegisterPortStats().entrySet()) {
				STATSLOGGER.log(Level.INFO, "port {0} count={1}", new Object[]{entry.getKey(), entry.getValue()});
			}
			TpeCommonStatsHandler tpe = NIOCommonUtil.getWmsTpeStatsHandler();
			if(tpe != null) {
				// Skipped until a handler is set through initWmsTpeStatsUpdater.
				for(Map.Entry<String, ThreadPoolExecutor> entry : WMSTPExecutorFactory.getExecutors().entrySet()) {
					ThreadPoolExecutor pool = entry.getValue();
					tpe.addStats(entry.getKey(), pool.getActiveCount(), pool.getQueue().size(), pool.getCompletedTaskCount());
				}
			}
		} catch(Exception e) {
			// Catching here keeps the exception out of the TimerTask, because an exception
			// escaping a java.util.Timer task ends its thread and cancels every later run.
			STATSLOGGER.log(Level.WARNING, "Exception while pushing nio stats", e);
		}
	}
}
