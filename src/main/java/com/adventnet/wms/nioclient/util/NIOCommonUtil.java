package com.adventnet.wms.nioclient.util;

import com.adventnet.wms.nioclient.NioConfManager;
import com.zoho.wms.servercommon.components.executor.TpeCommonStatsHandler;

import java.nio.channels.SelectionKey;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class NIOCommonUtil {

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	private static Hashtable<String, AtomicInteger> registerPortStats = new Hashtable<String, AtomicInteger>();

	private static TpeCommonStatsHandler tpeStatsHandler = null;

	/**
	 * The pool's maximum thread count, never below its minimum.
	 */
	public static int getMaxCount(int min, int max) {
		return Math.max(min, max);
	}

	/**
	 * Counts one connection to the port under its type and scope, only while MI stats are on.
	 */
	public static void addMIRegisterPortStats(int port, String type, String scope) {
		if(NioConfManager.isMIStatsEnabled()) {
			registerPortStats.computeIfAbsent(type + "/" + scope + "/" + port, k -> new AtomicInteger(0)).incrementAndGet();
		}
	}

	/**
	 * Returns the port counts gathered since the previous call and starts new ones.
	 */
	public static synchronized Hashtable<String, AtomicInteger> getAndResetMIRegisterPortStats() {
		Hashtable<String, AtomicInteger> stats = registerPortStats;
		registerPortStats = new Hashtable<String, AtomicInteger>();
		return stats;
	}

	public static void initWmsTpeStatsUpdater(TpeCommonStatsHandler handler) {
		tpeStatsHandler = handler;
	}

	public static TpeCommonStatsHandler getWmsTpeStatsHandler() {
		return tpeStatsHandler;
	}

	public static void safeClose(SelectionKey key) {
		try {
			key.cancel();
			key.channel().close();
		} catch(Exception e) {
		}
	}

	/**
	 * 512 gives "512 B", 1536 gives "1.5 KB".
	 */
	public static String getCountSize(long bytes) {
		if(bytes < 1024) {
			return bytes + " " + UNITS[0];
		}
		double size = bytes;
		int unit = 0;
		while(size >= 1024 && unit < UNITS.length - 1) {
			size = size / 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", size, UNITS[unit]);
	}
}
