/*
 * Entry point for bandwidth stats that delegates to NIOTCPBandWidthProfiler.getInfo and returns an
 * empty Hashtable if that call throws.
 */
package com.adventnet.wms.nioclient.stats;

import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthProfiler;

import java.util.Hashtable;

public class NIOWebStatsManager {
    @SuppressWarnings("rawtypes")
	public static Hashtable getBandwidthStats() {
        try {
            // Empty params means no reset and raw byte values.
            return getBandwidthStats(new Hashtable());
        }
        catch (Exception ex) {
            return new Hashtable();
        }
    }
    
    @SuppressWarnings("rawtypes")
	public static Hashtable getBandwidthStats(Hashtable params) {
    	try {
    		return NIOTCPBandWidthProfiler.getInfo(params);
    	} catch (Exception ex) {
    		return new Hashtable();
    	}
    }
}
