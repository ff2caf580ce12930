package com.adventnet.wms.nioclient.util;

import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthTracker;
import com.adventnet.wms.nioclient.tcp.NioTcpConfManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * A client SSLEngine over a non-blocking channel, shared by the TCP and HTTP clients. Bytes on the
 * wire count in the SSL bandwidth counters.
 */
public class SSLHandler {

	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private SSLEngine engine;
	private ByteBuffer netin;
	private ByteBuffer netout;
	private ByteBuffer appin;
	private ByteArrayOutputStream plain = new ByteArrayOutputStream();
	private boolean hsdone = false;

	/**
	 * protocol is "SSL" or "TLS"; the default key and trust managers are used.
	 */
	public SSLHandler(String protocol, String host, int port) throws IOException {
		try {
			SSLContext context = SSLContext.getInstance(protocol);
			context.init(null, null, null);
			engine = context.createSSLEngine(host, port);
		} catch(Exception e) {
			throw new SSLException(e);
		}
		engine.setUseClientMode(true);
		SSLSession session = engine.getSession();
		int netsize = NioTcpConfManager.getNetSize() != -1 ? NioTcpConfManager.getNetSize() : session.getPacketBufferSize();
		int appsize = NioTcpConfManager.getAppSize() != -1 ? NioTcpConfManager.getAppSize() : session.getApplicationBufferSize();
		netin = ByteBuffer.allocate(netsize);
		netout = ByteBuffer.allocate(netsize);
		netout.flip();
		appin = ByteBuffer.allocate(appsize);
		engine.beginHandshake();
	}

	public boolean isHSDone() {
		return hsdone;
	}

	/**
	 * Carries the handshake on as far as the channel allows; true once it is done.
	 */
	public boolean handshake(SocketChannel channel) throws IOException {
		while(!hsdone && flush(channel)) {
			HandshakeStatus status = engine.getHandshakeStatus();
			if(status == HandshakeStatus.NEED_WRAP) {
				wrap(EMPTY);
			} else if(status == HandshakeStatus.NEED_UNWRAP || status == HandshakeStatus.NEED_UNWRAP_AGAIN) {
				int n = read(channel);
				if(n < 0) {
					throw new EOFException("Closed during handshake");
				}
				if(n == 0 && engine.getHandshakeStatus() == status) {
					return false;
				}
			} else if(status == HandshakeStatus.NEED_TASK) {
				runTasks();
			} else {
				hsdone = true;
			}
		}
		return hsdone;
	}

	/**
	 * Reads what the channel holds and decrypts all whole records; returns what the read returned.
	 */
	public int read(SocketChannel channel) throws IOException {
		int n = channel.read(netin);
		NIOTCPBandWidthTracker.updateSSLRead(n);
		netin.flip();
		try {
			while(netin.hasRemaining()) {
				SSLEngineResult result = engine.unwrap(netin, appin);
				plain.write(appin.array(), 0, appin.position());
				appin.clear();
				runTasks();
				if(result.getStatus() == SSLEngineResult.Status.CLOSED) {
					return -1;
				}
				if(result.getStatus() != SSLEngineResult.Status.OK || result.getHandshakeStatus() == HandshakeStatus.NEED_WRAP || result.bytesConsumed() == 0) {
					break;
				}
			}
		} finally {
			netin.compact();
		}
		return n;
	}

	/**
	 * Returns the plain bytes decrypted since the previous call.
	 */
	public byte[] getData() {
		byte[] data = plain.toByteArray();
		plain.reset();
		return data;
	}

	/**
	 * Encrypts data and writes it; false while encrypted bytes still wait for the channel.
	 */
	public boolean write(SocketChannel channel, ByteBuffer data) throws IOException {
		while(flush(channel)) {
			if(!data.hasRemaining()) {
				return true;
			}
			wrap(data);
		}
		return false;
	}

	public boolean hasPendingWrite() {
		return netout.hasRemaining();
	}

	private boolean flush(SocketChannel channel) throws IOException {
		if(netout.hasRemaining()) {
			NIOTCPBandWidthTracker.updateSSLWrite(channel.write(netout));
		}
		return !netout.hasRemaining();
	}

	private void wrap(ByteBuffer data) throws IOException {
		netout.clear();
		SSLEngineResult result = engine.wrap(data, netout);
		netout.flip();
		runTasks();
		if(result.getStatus() != SSLEngineResult.Status.OK) {
			throw new SSLException("SSL wrap " + result.getStatus());
		}
	}

	private void runTasks() {
		Runnable task;
		while((task = engine.getDelegatedTask()) != null) {
			task.run();
		}
	}
}
