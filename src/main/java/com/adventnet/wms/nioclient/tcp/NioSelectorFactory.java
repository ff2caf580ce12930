/*
 * Creates a fixed array of NioSelector threads in initialize and starts each one. Connections are
 * spread over the selectors in round-robin order. connect picks a selector, binds it to the
 * PacketAssembler, records port stats, delegates the connect, and then counts the connection as
 * plain, TLS or otherwise SSL. The three count getters return their value and clear it. initialize
 * must succeed before connect is used.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class NioSelectorFactory {

	public static boolean initialized = false;
	private static NioSelector[] selectors = null;
	private static int maxselectorscount = 0;
	private static int scnt = 0;
	private static int selecttimeout = 100;
	private static int connecttimeout = 20000;
	
	private static AtomicInteger connect_plain = new AtomicInteger(0);
	private static AtomicInteger connect_tls = new AtomicInteger(0);
	private static AtomicInteger connect_ssl = new AtomicInteger(0);
	
	/**
	 * Uses the default select timeout of 100.
	 */
	public static boolean initialize(int maxselectors) {
		return initialize(maxselectors, selecttimeout);
	}
	
	/**
	 * The parameter shadows the static selecttimeout, so the stored default is unchanged. If
	 * building or starting any selector throws, this returns false, initialized is left as it was,
	 * and selectors holds the partly filled array.
	 */
	public static boolean initialize(int maxselectors, int selecttimeout) {
		try {
			selectors = new NioSelector[maxselectors];
			maxselectorscount = maxselectors;
			for(int i=0; i<selectors.length; i++) {
				NioSelector sel = new NioSelector(selecttimeout);
				sel.start();
				selectors[i] = sel;
			}
			initialized = true;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void connect(String host, int port, PacketAssembler pasm) throws NIOException {
		connect(host, port, pasm, -1, connecttimeout);
	}

	/**
	 * Overload choice depends on the argument type. connect(h, p, pasm, 5000) with an int literal
	 * picks the send-buffer-size overload, while 5000L picks this timeout overload.
	 */
	public static void connect(String host, int port, PacketAssembler pasm, long connecttimeout) throws NIOException {
		connect(host, port, pasm, -1, connecttimeout);
	}
	
	public static void connect(String host, int port, PacketAssembler pasm, int sendbuffersize) throws NIOException {
		connect(host, port, pasm, sendbuffersize, connecttimeout);
	}
	
	/**
	 * A sendbuffersize of -1 is what the shorter overloads pass. Any exception is wrapped in an
	 * NIOException carrying the host. The connect counter is bumped only after sel.connect
	 * returns.
	 */
	public static void connect(String host, int port, PacketAssembler pasm, int sendbuffersize, long connecttimeout) throws NIOException {
		try {
			// Selectors are handed out round-robin
			NioSelector sel = getSelector();
			pasm.setSelector(sel);
			NIOCommonUtil.addMIRegisterPortStats(port, "internal", "tcp");
			sel.connect(host, port, pasm, sendbuffersize, connecttimeout);
			updateTCPConnectCount(pasm);
		} catch (Exception e) {
			throw new NIOException("Exception while trying to connect to host " + host + " : "+ e);
		}
	}
	
	/**
	 * Synchronized so concurrent callers each get a distinct step of scnt. With 3 selectors, calls
	 * return slots 0, 1, 2, 0, and so on.
	 */
	private static synchronized NioSelector getSelector() {
		try {
			NioSelector selector = selectors[scnt++];
			scnt = scnt % maxselectorscount;
			return selector;
		} catch(Exception ex) {
			// Fallback to slot 0. If the array is null or empty, this access throws as well, and
			// connect turns that into an NIOException.
			NioSelector selector = selectors[0];
			scnt = 0;
			return selector;
		}
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Plain is checked first, then TLS. Any assembler that is neither is counted as SSL.
	 */
	private static void updateTCPConnectCount(PacketAssembler pasm) {
		if(pasm.isPlain()) {
			connect_plain.getAndIncrement();
		} else if(pasm.isTLS()) {
			connect_tls.getAndIncrement();
		} else {
			connect_ssl.getAndIncrement();
		}
	}
	
	/**
	 * Read-and-clear: each call returns the connects since the previous call of the same getter.
	 */
	public static int getPlainConnectCount() {
		return connect_plain.getAndSet(0);
	}
	
	public static int getTLSConnectCount() {
		return connect_tls.getAndSet(0);
	}
	
	public static int getSSLConnectCount() {
		return connect_ssl.getAndSet(0);
	}
}
