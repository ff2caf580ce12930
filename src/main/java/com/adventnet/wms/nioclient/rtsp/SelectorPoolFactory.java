/*
 * Keeps two registries of selector pools, one for normal and one for high-priority traffic, keyed
 * by the decimal string of a parse type. init builds a SelectorPoolImpl with the given selector
 * count and timeout, calls its init, and then stores it. The getters return the stored pool or
 * null, so init must run for a parse type before any lookup.
 */
package com.adventnet.wms.nioclient.rtsp;

import com.adventnet.wms.nioclient.http.SelectorPool;
import com.adventnet.wms.nioclient.http.SelectorPoolImpl;

import java.io.IOException;
import java.util.HashMap;

public class SelectorPoolFactory {
	/**
	 * Keys are strings, so parse type 3 is stored and looked up as "3".
	 */
	private static HashMap<String, SelectorPool> selectorPoolMap = new HashMap<String, SelectorPool>();
	private static HashMap<String, SelectorPool> highpriorityselectorPoolMap = new HashMap<String, SelectorPool>();
    
	public static SelectorPool getInstance(int parseType) {
        if (selectorPoolMap.containsKey(parseType + "")) {
        	return selectorPoolMap.get(parseType + "");
        }
        return null;
    }
     
    public static SelectorPool getHighPriorityInstance(int parseType) {
        if (highpriorityselectorPoolMap.containsKey(parseType + "")) {
        	return highpriorityselectorPoolMap.get(parseType + "");
        }
        return null;
    }
 
    /**
     * The -1 means no high-priority pool is created, and the timeout defaults to 100.
     */
    public static void init(int parseType, int selectorCount) throws IOException {
    	init(parseType, selectorCount, -1);
    }
    
    public static void init(int parseType, int selectorCount, int highpriorityselectorcount) throws IOException {
    	init(parseType, selectorCount, highpriorityselectorcount, 100);
    }
    
    public static void init(int parseType, int selectorCount, int highpriorityselectorcount, int timeout) throws IOException {
    		SelectorPool rtsppool = new SelectorPoolImpl(selectorCount, timeout);
    		rtsppool.init();
    		// A second init for the same parse type replaces the map entry. The earlier pool is
    		// not touched here.
    		selectorPoolMap.put(parseType+"", rtsppool);
    		// Only the value -1 skips the high-priority pool. Any other count, including 0, builds
    		// one.
    		if(highpriorityselectorcount != -1) {
    			SelectorPool highpriorityrtsppool = new SelectorPoolImpl(highpriorityselectorcount, timeout);
    			highpriorityrtsppool.init();
    			highpriorityselectorPoolMap.put(parseType+"", highpriorityrtsppool);
    		}
    }
}
