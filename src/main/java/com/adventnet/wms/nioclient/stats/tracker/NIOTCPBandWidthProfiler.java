/*
 * Reports read and write byte totals and per-minute rates for plain TCP and SSL traffic, taken
 * from the static counters in NIOTCPBandWidthTracker. getInfo reads the cumulative counters and
 * divides them by the whole minutes since dayStartTime. resetAndGetInfo reads the period counters
 * and then zeroes them. When the class loads, a daemon timer is scheduled for the next local
 * midnight and repeats every 24 hours, calling endOfDay to zero the cumulative counters and
 * restart dayStartTime.
 */
package com.adventnet.wms.nioclient.stats.tracker;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class NIOTCPBandWidthProfiler
{
    private static Logger logger;
    private static long dayStartTime = 0; // Start of the current tracking period; reset by resetAndGetInfo and endOfDay.

    static {
        NIOTCPBandWidthProfiler.logger = Logger.getLogger(NIOTCPBandWidthProfiler.class.getName());
        NIOTCPBandWidthProfiler.dayStartTime = System.currentTimeMillis();
        // endOfDay runs at each midnight with the day that ended.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The timer thread is a daemon, so it does not keep the JVM alive. The first delay is the
        // milliseconds left until midnight, and the period is 86,400,000 ms.
        new Timer("NIOTCPBandWidthProfiler", true).scheduleAtFixedRate(new TimerTask() {
            public void run() {
                endOfDay(LocalDate.now().minusDays(1).toString());
            }
        }, midnight - System.currentTimeMillis(), 24 * 60 * 60 * 1000L);
    }

    /**
     * Returns {"external": {"nio_tcp": {...}, "nio_ssl": {...}}}, or a single "Exception" entry
     * when bandwidth stats are disabled in NioConfManager.
     */
    public static Hashtable getInfo(Hashtable<?, ?> params) {
    	if(!NioConfManager.isBandWidthStatsEnabled()) {
    		Hashtable h = new Hashtable();
    		h.put("Exception", "Nio Bandwidth Stats is not Initialized. Pls check");
    		return h;
    	}
    	// The value is turned into a string before parsing, so only a value that prints as "true"
    	// (any case) takes the reset path. Any other value falls through to the normal report.
    	if(params != null && params.get("reset_and_getstats") != null) {
    		boolean resetandgetstats = Boolean.parseBoolean(params.get("reset_and_getstats")+"");
    		if(resetandgetstats) {
    			return resetAndGetInfo();
    		}
    	}
        final Hashtable tcpdetails = new Hashtable();
        // Integer division truncates to whole minutes. For example, 150 s gives 2, and 600000
        // bytes read over 120 minutes gives a readrate_per_min of 5000.
        long time = getTimeElapsedSinceToday() / 60000L;
        if(time <= 0) {
        	time = 1; // less than a minute elapsed; avoid division by zero
        }
        final long tcpread = NIOTCPBandWidthTracker.getTCPRead();
        // Any value under "h" switches to NIOCommonUtil.getCountSize formatting. Without it,
        // values are plain byte counts as strings.
        if(params == null || params.get("h") == null) {
        	tcpdetails.put("totalread", tcpread + "");
            tcpdetails.put("readrate_per_min", tcpread / time + "");//in bytes;
        } else {
        	tcpdetails.put("totalread", NIOCommonUtil.getCountSize(tcpread));
            tcpdetails.put("readrate_per_min", NIOCommonUtil.getCountSize(tcpread / time));
        }
        final long tcpwrite = NIOTCPBandWidthTracker.getTCPWrite();
        if(params == null || params.get("h") == null) {
        	tcpdetails.put("totalwrite", tcpwrite + "");
            tcpdetails.put("writerate_per_min", tcpwrite / time + "");//in bytes;
        } else {
        	tcpdetails.put("totalwrite", NIOCommonUtil.getCountSize(tcpwrite));
            tcpdetails.put("writerate_per_min", NIOCommonUtil.getCountSize(tcpwrite / time));
        }
        final Hashtable ssldetails = new Hashtable();
        final long sslread = NIOTCPBandWidthTracker.getSSLRead();
        if(params == null || params.get("h") == null) {
        	ssldetails.put("totalread", sslread + "");
            ssldetails.put("readrate_per_min", sslread / time + "");//in bytes;
        } else {
        	ssldetails.put("totalread", NIOCommonUtil.getCountSize(sslread));
            ssldetails.put("readrate_per_min", NIOCommonUtil.getCountSize(sslread / time));
        }
        final long sslwrite = NIOTCPBandWidthTracker.getSSLWrite();
        if(params == null || params.get("h") == null) {
        	ssldetails.put("totalwrite", sslwrite + "");
            ssldetails.put("writerate_per_min", sslwrite / time + "");//in bytes;
        } else {
        	ssldetails.put("totalwrite", NIOCommonUtil.getCountSize(sslwrite));
            ssldetails.put("writerate_per_min", NIOCommonUtil.getCountSize(sslwrite / time));
        }
        final Hashtable external = new Hashtable();
        external.put("nio_tcp", tcpdetails);
        external.put("nio_ssl", ssldetails);
        final Hashtable info = new Hashtable();
        info.put("external", external);
        return info;
    }
    
    /**
     * Skips the enabled check and the rate fields. It reports only totals since the last reset,
     * then zeroes the period counters and restarts dayStartTime.
     */
    public static Hashtable resetAndGetInfo() {
    	dayStartTime = System.currentTimeMillis();
    	final Hashtable tcpdetails = new Hashtable();
    	final long tcpread = NIOTCPBandWidthTracker.getTCPRead(true);
    	tcpdetails.put("totalread", tcpread + "");
        final long tcpwrite = NIOTCPBandWidthTracker.getTCPWrite(true);
        tcpdetails.put("totalwrite", tcpwrite + "");
        final Hashtable ssldetails = new Hashtable();
        final long sslread = NIOTCPBandWidthTracker.getSSLRead(true);
        ssldetails.put("totalread", sslread + "");
        final long sslwrite = NIOTCPBandWidthTracker.getSSLWrite(true);
        ssldetails.put("totalwrite", sslwrite + "");
        final Hashtable external = new Hashtable();
        external.put("nio_tcp", tcpdetails);
        external.put("nio_ssl", ssldetails);
        final Hashtable info = new Hashtable();
        info.put("external", external);
        // The counters are zeroed after they are read, so the returned totals cover the period
        // that just ended.
        NIOTCPBandWidthTracker.resetAll(true);
        return info;
    }

    /**
     * Clears the cumulative counters that getInfo reports and restarts dayStartTime with them; the
     * period counters used by resetAndGetInfo are untouched.
     */
    protected static void endOfDay(final String day) {
        dayStartTime = System.currentTimeMillis();
        NIOTCPBandWidthTracker.resetAll();
    }

    /**
     * Milliseconds since dayStartTime. getInfo converts this to minutes for the rate divisor.
     */
    private static long getTimeElapsedSinceToday() {
        return System.currentTimeMillis() - NIOTCPBandWidthProfiler.dayStartTime;
    }
}
