/*
 * Runs the TCP client through NioSelectorFactory against a loopback ServerSocket. Each test
 * connects a RecordingAssembler, accepts the peer within 5 seconds and waits for named callbacks.
 * The cases are plain I/O and close, peer disconnect, refused, unresolvable and timed-out
 * connects, heartbeat closing of silent connections, stats reaching the "niostats" logger, and the
 * bandwidth report with its reset and day rollover. Settings change through static
 * NioTcpConfManager and NioConfManager setters, which stay set for every test in the same JVM.
 */
package com.adventnet.wms.nioclient.tcp;

import static org.junit.Assert.*;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.stats.NIOWebStatsManager;
import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthProfiler;
import com.adventnet.wms.nioclient.wmsstats.NioStatsUpdater;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpWmsStatsHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.text.MessageFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TcpClientTest {

	private ServerSocket server;
	private List<Socket> sockets = new ArrayList<Socket>();

	@BeforeClass
	public static void initSelectors() {
		// Two selectors are set up once, before any connect.
		assertTrue(NioSelectorFactory.initialize(2));
	}

	@Before
	public void startServer() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void stop() throws Exception {
		// Closes accepted and backlog sockets as well, so none carries over to the next test.
		server.close();
		for(Socket socket : sockets) {
			socket.close();
		}
	}

	private RecordingAssembler connect(RecordingAssembler pasm) throws Exception {
		NioSelectorFactory.connect("127.0.0.1", server.getLocalPort(), pasm);
		return pasm;
	}

	private Socket accept() throws Exception {
		// The 5 second timeout turns a connect that never arrives into an exception instead of a
		// hang.
		server.setSoTimeout(5000);
		Socket socket = server.accept();
		sockets.add(socket);
		return socket;
	}

	@Test
	public void plainConnectWriteReceiveAndClose() throws Exception {
		// The result is dropped. The later assertEquals(1, ...) expects only this test's connect,
		// which holds only if this read starts the count over.
		NioSelectorFactory.getPlainConnectCount();
		NioTcpConfManager.setMaxOnDataPerCallback(1);
		RecordingAssembler pasm = connect(new RecordingAssembler(PacketAssembler.PLAIN));
		Socket peer = accept();
		pasm.await("connect");
		assertTrue(pasm.getLocalPort() > 0);
		pasm.write("hello".getBytes());
		byte[] got = new byte[5];
		peer.getInputStream().readNBytes(got, 0, 5);
		assertEquals("hello", new String(got));
		for(String part : new String[]{"one,", "two,", "three"}) {
			peer.getOutputStream().write(part.getBytes());
			// Pauses of 20 ms spread the parts over several reads. awaitData joins callbacks until
			// 13 bytes, so the check does not depend on how the bytes split.
			Thread.sleep(20);
		}
		assertEquals("one,two,three", pasm.awaitData(13));
		pasm.close(true);
		pasm.await("close");
		// Gives the dispatcher time to record the close before the counters are read.
		Thread.sleep(200);
		assertEquals(1, NioSelectorFactory.getPlainConnectCount());
		// Uses at-least checks because these counters sum over all tests.
		assertTrue(TCPEventDispatcher.getPlainNewConnection() >= 1);
		assertTrue(TCPEventDispatcher.getPlainClosedConnection() >= 1);
	}

	@Test
	public void peerCloseDisconnects() throws Exception {
		RecordingAssembler pasm = connect(new RecordingAssembler(PacketAssembler.PLAIN));
		accept().close();
		// The peer's close is reported with reason DISCONNECT.
		assertEquals(NioTCPConstants.DISCONNECT, pasm.await("disconnect"));
	}

	@Test
	public void refusedConnectFails() throws Exception {
		server.close();
		RecordingAssembler pasm = connect(new RecordingAssembler(PacketAssembler.PLAIN));
		// A refused connect reports a time taken of zero or more.
		assertTrue((Long) pasm.await("connectfailure") >= 0);
	}

	/**
	 * Fills the backlog of a server that never accepts, so that the next connect hangs; the caller
	 * closes the sockets.
	 */
	public static void fillBacklog(ServerSocket server, List<Socket> sockets) {
		// Up to 10 connects of 200 ms each, stopping at the first that fails. Every socket is
		// added before its connect, so the caller closes failed ones too.
		for(int i = 0; i < 10; i++) {
			Socket socket = new Socket();
			sockets.add(socket);
			try {
				socket.connect(server.getLocalSocketAddress(), 200);
			} catch(Exception e) {
				break;
			}
		}
	}

	@Test
	public void connectNotDoneInTimeTimesOut() throws Exception {
		fillBacklog(server, sockets);
		// Checking every 100 ms lets the 300 ms timeout below be noticed soon after it passes.
		NioTcpConfManager.setConnectTimeOutListenerTimeInterval(100);
		RecordingAssembler pasm = new RecordingAssembler(PacketAssembler.PLAIN);
		NioSelectorFactory.connect("127.0.0.1", server.getLocalPort(), pasm, 300L);
		// A connect that does not finish in time comes back as a disconnect with reason TIMEOUT,
		// not as a connect failure.
		assertEquals(NioTCPConstants.TIMEOUT, pasm.await("disconnect"));
	}

	@Test(expected = NIOException.class)
	public void unresolvableHostThrows() throws Exception {
		// The reserved .invalid domain never resolves, so connect throws NIOException right away.
		NioSelectorFactory.connect("no-such-host.invalid", 80, new RecordingAssembler(PacketAssembler.PLAIN));
	}

	@Test
	public void heartBeatClosesSilentPeerOnly() throws Exception {
		RecordingAssembler silent = new RecordingAssembler(PacketAssembler.PLAIN);
		silent.setHeartBeatPeriod(300);
		connect(silent);
		accept();
		RecordingAssembler chatty = new RecordingAssembler(PacketAssembler.PLAIN);
		chatty.setHeartBeatPeriod(300);
		connect(chatty);
		Socket peer = accept();
		// Eight bytes 100 ms apart keep traffic on the chatty connection for about 800 ms, more
		// than its 300 ms period, while the silent one gets nothing.
		for(int i = 0; i < 8; i++) {
			peer.getOutputStream().write('x');
			Thread.sleep(100);
		}
		assertEquals(NioTCPConstants.DISCONNECT, silent.await("disconnect"));
		// The short 10 ms wait only checks that no disconnect is already queued for chatty.
		assertNull(chatty.next("disconnect", 10));
		chatty.close(false);
	}

	@Test
	public void heartBeatIsCheckedOnTrackerInterval() throws Exception {
		// With a 1500 ms tracker interval and a 400 ms heartbeat, the silent connection is still
		// open after 1000 ms and closed later, inside await's 5 seconds.
		TCPConnectionHeartBeatMonitor.TRACKER.setConnectionTrackerInterval(1500);
		try {
			RecordingAssembler silent = new RecordingAssembler(PacketAssembler.PLAIN);
			silent.setHeartBeatPeriod(400);
			connect(silent);
			accept();
			assertNull(silent.next("disconnect", 1000));
			assertEquals(NioTCPConstants.DISCONNECT, silent.await("disconnect"));
		} finally {
			// Put back in finally so a failed assertion does not leave the longer interval set for
			// later tests.
			TCPConnectionHeartBeatMonitor.TRACKER.setConnectionTrackerInterval(0);
		}
	}

	@Test
	public void dispatcherStatsReachHandlerAndPush() throws Exception {
		NioTcpWmsStatsHandler handler = new NioTcpWmsStatsHandler();
		// push reads this handler back through getInfluxStatsObj.
		NioTcpConfManager.setInfluxStatsObj(handler);
		// MI stats must be on, or addMIRegisterPortStats does not count the connection.
		assertTrue(NioConfManager.isMIStatsEnabled());
		RecordingAssembler pasm = connect(new RecordingAssembler(PacketAssembler.PLAIN));
		accept();
		pasm.await("connect");
		// Gives the dispatcher time to record its stats after the connect callback.
		Thread.sleep(200);
		List<String> pushed = new ArrayList<String>();
		Handler capture = new Handler() {
			// MessageFormat fills in the {0}-style placeholders from the record's parameters, so
			// the test can match the lines as logged text.
			public void publish(LogRecord record) { pushed.add(MessageFormat.format(record.getMessage(), record.getParameters())); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("niostats").addHandler(capture);
		try {
			NioStatsUpdater.push();
		} finally {
			Logger.getLogger("niostats").removeHandler(capture);
			// Removed in finally so later pushes do not report this handler.
			NioTcpConfManager.removeInfluxStatsObj();
		}
		String all = String.join("\n", pushed);
		// The keys are "port/name" built with the client's local port, as
		// addTCPEventDispatcherStats forms them.
		assertTrue(all, all.contains(pasm.getLocalPort() + "/timeuptoonconnectcb"));
		assertTrue(all, all.contains(pasm.getLocalPort() + "/nio_tcpeventdispatcher_connect time="));
		// The key is "type/scope/port" with the server's port. Each test gets its own server port,
		// so this test's single connect gives count=1.
		assertTrue(all, all.contains("port internal/tcp/" + server.getLocalPort() + " count=1"));
		// This line comes through tpe.addStats, so a TPE handler must already be registered.
		assertTrue(all, all.contains("TPE servercommon pool=NIO/TCPEventDispatcher"));
		pasm.close(false);
	}

	@Test
	public void bandwidthReport() throws Exception {
		NioConfManager.setBandWidthStatsEnabled(false);
		// With bandwidth stats off, the report holds only an "Exception" key.
		assertEquals("[Exception]", NIOWebStatsManager.getBandwidthStats().keySet().toString());
		NioConfManager.setBandWidthStatsEnabled(true);
		RecordingAssembler pasm = connect(new RecordingAssembler(PacketAssembler.PLAIN));
		Socket peer = accept();
		pasm.await("connect");
		pasm.write(new byte[2000]);
		peer.getInputStream().readNBytes(2000);
		peer.getOutputStream().write(new byte[600]);
		pasm.awaitData(600);
		Hashtable tcp = (Hashtable) ((Hashtable) NIOWebStatsManager.getBandwidthStats().get("external")).get("nio_tcp");
		// At-least checks, because these totals include traffic from other tests.
		assertTrue(Long.parseLong((String) tcp.get("totalread")) >= 600);
		assertTrue(Long.parseLong((String) tcp.get("totalwrite")) >= 2000);
		Hashtable params = new Hashtable();
		// With "h" the sizes come back as one-decimal units; 2000 bytes, for example, gives
		// 2000/1024 = 1.95, shown as "2.0 KB".
		params.put("h", "");
		tcp = (Hashtable) ((Hashtable) NIOWebStatsManager.getBandwidthStats(params).get("external")).get("nio_tcp");
		assertTrue((String) tcp.get("totalwrite"), ((String) tcp.get("totalwrite")).matches("\\d+\\.\\d [KMGT]B"));
		params = new Hashtable();
		// This option returns the current totals and sets them to zero, so the second call shows
		// "0".
		params.put("reset_and_getstats", "true");
		tcp = (Hashtable) ((Hashtable) NIOWebStatsManager.getBandwidthStats(params).get("external")).get("nio_tcp");
		assertTrue(Long.parseLong((String) tcp.get("totalwrite")) >= 2000);
		tcp = (Hashtable) ((Hashtable) NIOWebStatsManager.getBandwidthStats(params).get("external")).get("nio_tcp");
		assertEquals("0", tcp.get("totalwrite"));
		// Reflection moves the private day start 10 minutes back and calls the private endOfDay,
		// forcing a day rollover. After the 600-byte write the report is expected to show the same
		// value for totalwrite and writerate_per_min.
		Field dayStart = NIOTCPBandWidthProfiler.class.getDeclaredField("dayStartTime");
		dayStart.setAccessible(true);
		dayStart.set(null, System.currentTimeMillis() - 10 * 60000L);
		Method endOfDay = NIOTCPBandWidthProfiler.class.getDeclaredMethod("endOfDay", String.class);
		endOfDay.setAccessible(true);
		endOfDay.invoke(null, "yesterday");
		pasm.write(new byte[600]);
		peer.getInputStream().readNBytes(600);
		tcp = (Hashtable) ((Hashtable) NIOWebStatsManager.getBandwidthStats().get("external")).get("nio_tcp");
		assertEquals(tcp.get("totalwrite"), tcp.get("writerate_per_min"));
		pasm.close(false);
	}
}
