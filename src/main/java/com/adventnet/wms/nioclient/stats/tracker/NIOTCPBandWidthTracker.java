/*
 * Holds two sets of four process-wide byte counters, each as an AtomicLong: TCP read, TCP write,
 * SSL read and SSL write. One set is cumulative and one is per-period (the "new" fields). Each
 * update method adds the same positive amount to both sets. The getters take an isnew flag that
 * picks which set to read. resetAll(false) zeroes only the cumulative set and resetAll(true)
 * zeroes only the period set, so the two sets can be cleared on different schedules:
 * NIOTCPBandWidthProfiler clears the cumulative set at midnight and the period set on
 * reset_and_getstats.
 */
package com.adventnet.wms.nioclient.stats.tracker;

import java.util.concurrent.atomic.AtomicLong;

public class NIOTCPBandWidthTracker {
    /**
     * Cumulative counters, read by the no-argument getters and cleared by resetAll().
     */
    private static AtomicLong tcpread;
    private static AtomicLong sslread;
    private static AtomicLong tcpwrite;
    private static AtomicLong sslwrite;
    /**
     * Per-period counters, read with isnew true and cleared by resetAll(true).
     */
    private static AtomicLong tcpreadnew;
    private static AtomicLong sslreadnew;
    private static AtomicLong tcpwritenew;
    private static AtomicLong sslwritenew;

    public static void updateTCPRead(final long bytes) {
        // Zero or a negative count, such as -1, changes neither counter.
        if (bytes > 0L) {
            NIOTCPBandWidthTracker.tcpread.addAndGet(bytes);
            NIOTCPBandWidthTracker.tcpreadnew.addAndGet(bytes);
        }
    }

    public static void updateTCPWrite(final long bytes) {
        if (bytes > 0L) {
            NIOTCPBandWidthTracker.tcpwrite.addAndGet(bytes);
            NIOTCPBandWidthTracker.tcpwritenew.addAndGet(bytes);
        }
    }

    public static void updateSSLRead(final long bytes) {
        if (bytes > 0L) {
        	NIOTCPBandWidthTracker.sslread.addAndGet(bytes);
        	NIOTCPBandWidthTracker.sslreadnew.addAndGet(bytes);
        }
    }

    public static void updateSSLWrite(final long bytes) {
        if (bytes > 0L) {
        	NIOTCPBandWidthTracker.sslwrite.addAndGet(bytes);
        	NIOTCPBandWidthTracker.sslwritenew.addAndGet(bytes);
        }
    }

    public static long getTCPRead() {
        return getTCPRead(false);
    }

    /**
     * True reads the period counter and false reads the cumulative one. The other set is not
     * affected.
     */
    public static long getTCPRead(boolean isnew) {
    	if(isnew) {
    		return NIOTCPBandWidthTracker.tcpreadnew.longValue();
    	}
        return NIOTCPBandWidthTracker.tcpread.longValue();
    }

    public static long getTCPWrite() {
        return getTCPWrite(false);
    }
    
    public static long getTCPWrite(boolean isnew) {
    	if(isnew) {
    		return NIOTCPBandWidthTracker.tcpwritenew.longValue();
    	}
        return NIOTCPBandWidthTracker.tcpwrite.longValue();
    }

    public static long getSSLRead() {
    	return getSSLRead(false);
    }
    
    public static long getSSLRead(boolean isnew) {
    	if(isnew) {
    		return NIOTCPBandWidthTracker.sslreadnew.longValue();
    	}
        return NIOTCPBandWidthTracker.sslread.longValue();
    }

    public static long getSSLWrite() {
        return getSSLWrite(false);
    }
    
    public static long getSSLWrite(boolean isnew) {
    	if(isnew) {
    		return NIOTCPBandWidthTracker.sslwritenew.longValue();
    	}
        return NIOTCPBandWidthTracker.sslwrite.longValue();
    }

    public static void resetAll() {
    	resetAll(false);
    }
    
    /**
     * Each counter is zeroed on its own, not as one atomic step. An update landing between two of
     * these calls is kept in the counters not yet cleared.
     */
    public static void resetAll(boolean resetnew) {
    	if(resetnew) {
    		NIOTCPBandWidthTracker.tcpreadnew.getAndSet(0L);
            NIOTCPBandWidthTracker.tcpwritenew.getAndSet(0L);
            NIOTCPBandWidthTracker.sslreadnew.getAndSet(0L);
            NIOTCPBandWidthTracker.sslwritenew.getAndSet(0L);
    	} else {
    		NIOTCPBandWidthTracker.tcpread.getAndSet(0L);
            NIOTCPBandWidthTracker.tcpwrite.getAndSet(0L);
            NIOTCPBandWidthTracker.sslread.getAndSet(0L);
            NIOTCPBandWidthTracker.sslwrite.getAndSet(0L);
    	}
    }

    static {
        // Runs during class initialization, so every counter starts at zero before any static
        // method can use it.
        NIOTCPBandWidthTracker.tcpread = new AtomicLong(0L);
        NIOTCPBandWidthTracker.sslread = new AtomicLong(0L);
        NIOTCPBandWidthTracker.tcpwrite = new AtomicLong(0L);
        NIOTCPBandWidthTracker.sslwrite = new AtomicLong(0L);
        NIOTCPBandWidthTracker.tcpreadnew = new AtomicLong(0L);
        NIOTCPBandWidthTracker.sslreadnew = new AtomicLong(0L);
        NIOTCPBandWidthTracker.tcpwritenew = new AtomicLong(0L);
        NIOTCPBandWidthTracker.sslwritenew = new AtomicLong(0L);
    }
}
