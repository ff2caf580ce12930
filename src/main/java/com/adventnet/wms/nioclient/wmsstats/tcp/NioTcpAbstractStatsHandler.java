package com.adventnet.wms.nioclient.wmsstats.tcp;

import java.util.Hashtable;

/**
 * Sums time and count per port and name until NioStatsUpdater takes them.
 */
public abstract class NioTcpAbstractStatsHandler {

	private Hashtable<String, long[]> stats = new Hashtable<String, long[]>();

	public abstract String getApiName();

	public abstract String getPrd();

	public void addNioTimeTaken(int port, String name, long time) {
		addTCPEventDispatcherStats(port, name, time, 1);
	}

	public synchronized void addTCPEventDispatcherStats(int port, String name, long time, int count) {
		long[] sum = stats.computeIfAbsent(port + "/" + name, k -> new long[2]);
		sum[0] += time;
		sum[1] += count;
	}

	/**
	 * Returns {time, count} per "port/name" gathered since the previous call and starts new sums.
	 */
	public synchronized Hashtable<String, long[]> getAndResetStats() {
		Hashtable<String, long[]> taken = stats;
		stats = new Hashtable<String, long[]>();
		return taken;
	}
}
