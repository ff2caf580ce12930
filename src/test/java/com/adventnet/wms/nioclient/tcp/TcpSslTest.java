/*
 * Exercises the NIO client's TLS path on loopback: first against a peer thread that reads five
 * bytes and echoes them in upper case, checking handshake, data and SSL byte counters, then
 * against a plain server that never answers, so the handshake timeout must disconnect the client.
 */
package com.adventnet.wms.nioclient.tcp;

import static org.junit.Assert.*;

import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthTracker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class TcpSslTest {

	@BeforeClass
	public static void initSelectors() {
		assertTrue(NioSelectorFactory.initialize(1));
	}

	@Test
	public void sslHandshakeAndDataBothWays() throws Exception {
		// Counters are static, so they are sampled first and the checks below test only for
		// growth.
		long sslread = NIOTCPBandWidthTracker.getSSLRead();
		long sslwrite = NIOTCPBandWidthTracker.getSSLWrite();
		try(SSLServerSocket server = TestKeyStore.server()) {
			Thread peer = new Thread(() -> {
				try(Socket socket = server.accept()) {
					socket.getOutputStream().write(new String(socket.getInputStream().readNBytes(5)).toUpperCase().getBytes());
					// Blocks until the client sends more or closes, keeping the socket open while
					// the test reads the reply.
					socket.getInputStream().read();
				} catch(Exception e) {
				}
			});
			peer.start();
			RecordingAssembler pasm = new RecordingAssembler(PacketAssembler.SSL);
			NioSelectorFactory.connect("127.0.0.1", server.getLocalPort(), pasm);
			pasm.await("connect");
			pasm.await("handshake");
			pasm.write("hello".getBytes());
			assertEquals("HELLO", pasm.awaitData(5));
			assertTrue(NIOTCPBandWidthTracker.getSSLRead() > sslread);
			assertTrue(NIOTCPBandWidthTracker.getSSLWrite() > sslwrite);
			assertTrue(TCPEventDispatcher.getSSLNewConnection() >= 1);
			pasm.close(true);
			pasm.await("close");
			peer.join(5000);
		}
	}

	@Test
	public void handshakeNotDoneInTimeDisconnects() throws Exception {
		// Shortened so the timeout fires quickly; the finally block sets 30000 and 10000 back so
		// later tests are unaffected.
		NioTcpConfManager.setHandShakeMaxTime(300);
		NioTcpConfManager.setHandShakeTimeOutTrackerInterval(100);
		try(ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			RecordingAssembler pasm = new RecordingAssembler(PacketAssembler.TLS);
			NioSelectorFactory.connect("127.0.0.1", server.getLocalPort(), pasm);
			assertEquals(NioTCPConstants.HANDSHAKE_TIMEOUT, pasm.await("disconnect"));
		} finally {
			NioTcpConfManager.setHandShakeMaxTime(30000);
			NioTcpConfManager.setHandShakeTimeOutTrackerInterval(10000);
		}
	}
}
