/*
 * Holds three process-wide on/off switches as static booleans, all false until set. They are plain
 * fields, neither volatile nor synchronized, and the example sets bandwidth stats before it starts
 * any selector or dispatcher thread.
 */
package com.adventnet.wms.nioclient;

/**
 * Process-wide switches shared by the TCP and HTTP clients, held in static fields.
 */
public class NioConfManager {

	private static boolean mistats = false;

	private static boolean tcpnodelay = false;

	private static boolean bandwidthstats = false;

	public static boolean isMIStatsEnabled() {
		return mistats;
	}

	public static void setMIStatsEnabled(boolean value) {
		mistats = value;
	}

	public static boolean isTcpNoDelayEnabled() {
		return tcpnodelay;
	}

	public static void setTcpNoDelayEnabled(boolean value) {
		tcpnodelay = value;
	}

	public static boolean isBandWidthStatsEnabled() {
		return bandwidthstats;
	}

	public static void setBandWidthStatsEnabled(boolean value) {
		bandwidthstats = value;
	}
}
