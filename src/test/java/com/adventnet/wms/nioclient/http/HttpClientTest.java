/*
 * Drives the NIO HTTP client against a loopback ServerSocket that a TestServer thread scripts.
 * Each test writes the response pieces, sends a request through selector pool 1 and waits on
 * RecordingRequest's queue for "chunk" and "response" callbacks or an Integer failure code. The
 * cases are a content-length body, a chunked keep-alive body, gzip, stream mode, refused and
 * timed-out connects, HTTPS, multipart and a WebSocket upgrade. The pool is set up once per class,
 * while each test gets a fresh server on a free port.
 */
package com.adventnet.wms.nioclient.http;

import static org.junit.Assert.*;

import com.adventnet.wms.nioclient.rtsp.SelectorPoolFactory;
import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthTracker;
import com.adventnet.wms.nioclient.tcp.TcpClientTest;
import com.adventnet.wms.nioclient.tcp.TestKeyStore;
import com.adventnet.wms.nioclient.websocket.WSData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientTest {

	private ServerSocket server;

	/**
	 * debugInfoNamesSelectorThreads expects this pool to name its threads SelectorProcessor-0 and
	 * SelectorProcessor-1.
	 */
	@BeforeClass
	public static void initPool() throws Exception {
		SelectorPoolFactory.init(1, 2);
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port. The backlog of 1 lets fillBacklog fill it with few sockets.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Records the callbacks: "chunk", "response" or the failure event.
	 */
	static class RecordingRequest extends HttpRequest {
		/**
		 * Callbacks add Strings and failures add Integers, so assertEquals can compare await's
		 * result with "response" or -1.
		 */
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		RecordingRequest(String path) {
			this(path, null);
		}

		RecordingRequest(String path, HashMap<String, String> headers) {
			// The request id is derived from the path, and the request is a GET to 127.0.0.1.
			super("req-" + path, "test", "GET", "127.0.0.1", path, headers, null, false);
		}

		public void onChunk(HttpResponse response) { events.add("chunk"); }
		public void onResponse(HttpResponse response) { events.add("response"); }
		public void onFailure(int event) { events.add(event); }

		/**
		 * A missing callback fails the test after 5 seconds instead of blocking it.
		 */
		Object await() throws InterruptedException {
			Object event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(event);
			return event;
		}
	}

	/**
	 * Accepts one connection, reads the request head, writes the pieces 50 ms apart, waits up to
	 * 500 ms to see whether the client closes, and closes.
	 */
	static class TestServer extends Thread {
		final ServerSocket server;
		final byte[][] pieces;
		volatile String request;
		volatile boolean clientclosed;

		TestServer(ServerSocket server, byte[]... pieces) {
			this.server = server;
			this.pieces = pieces;
			start();
		}

		public void run() {
			// Try-with-resources closes the socket at the end, and that close is what ends a body
			// with no length, as in the stream-mode test.
			try(Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				// Reads one byte at a time up to the blank line, so only the request head is
				// consumed.
				while(!head.toString().endsWith("\r\n\r\n")) {
					head.write(in.read());
				}
				request = head.toString();
				for(byte[] piece : pieces) {
					socket.getOutputStream().write(piece);
					// The 50 ms gap makes the client see pieces such as "hel" and "lo" in separate
					// reads, so its parser has to resume across reads.
					Thread.sleep(50);
				}
				socket.setSoTimeout(500);
				// With the 500 ms timeout, end of stream records that the client closed, and a
				// timeout (below) records that it kept the connection open.
				clientclosed = in.read() < 0;
			} catch(SocketTimeoutException e) {
				// The client left the socket open past 500 ms, which is what keep-alive should do.
				clientclosed = false;
			} catch(Exception e) {
			}
		}
	}

	static RecordingRequest get(ServerSocket server, String path) throws Exception {
		return get(server, new RecordingRequest(path));
	}

	static RecordingRequest get(ServerSocket server, RecordingRequest request) throws Exception {
		// The fifth argument is the connect timeout: 5000 ms here, and 300 ms in
		// connectTimeoutFails, where it runs out.
		SelectorPoolFactory.getInstance(1).connect(InetAddress.getByName("127.0.0.1"), server.getLocalPort(), "test", request, 5000, -1, -1);
		return request;
	}

	@Test
	public void contentLengthResponse() throws Exception {
		// Content-Length 5 arrives as 3 bytes and then 2, so the "response" callback must wait for
		// the second piece.
		TestServer peer = new TestServer(server, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-Test: yes\r\n\r\nhel".getBytes(), "lo".getBytes());
		RecordingRequest request = get(server, "/page");
		assertEquals("response", request.await());
		HttpResponse response = request.getResponse();
		assertEquals(200, response.getResponseCode());
		assertEquals("OK", response.getResponseMessage());
		// The header was sent as "X-Test" and is looked up as "x-test", so lookups ignore case.
		assertEquals("yes", response.getResponseHeader("x-test"));
		assertEquals("hello", response.getResponseString());
		peer.join(5000);
		assertTrue(peer.request, peer.request.startsWith("GET /page HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
		// Without keep-alive the client closes once the 5 bytes are in.
		assertTrue(peer.clientclosed);
	}

	@Test
	public void chunkedResponseIsQueuedAndKeptAlive() throws Exception {
		// The first piece carries chunk "abc", and the second carries chunk "de" plus the
		// terminating 0 chunk, which gives two "chunk" events before "response".
		TestServer peer = new TestServer(server, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: keep-alive\r\n\r\n3\r\nabc\r\n".getBytes(), "2\r\nde\r\n0\r\n\r\n".getBytes());
		RecordingRequest request = get(server, "/chunked");
		assertEquals("chunk", request.await());
		assertEquals("chunk", request.await());
		assertEquals("response", request.await());
		// Queued chunks come back one per getResponseString call, in the order they arrived.
		assertEquals("abc", request.getResponse().getResponseString());
		assertEquals("de", request.getResponse().getResponseString());
		peer.join(5000);
		// The peer timed out waiting, so keep-alive left the connection open.
		assertFalse(peer.clientclosed);
		// Closed here because the client kept the connection open.
		request.close();
	}

	@Test
	public void gzipBodyIsDecoded() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try(GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write("plain text".getBytes());
		}
		// Content-Length is the compressed size; the text is only expected decoded once the whole
		// body is in.
		new TestServer(server, ("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size() + "\r\n\r\n").getBytes(), zipped.toByteArray());
		RecordingRequest request = get(server, "/gzip");
		assertEquals("response", request.await());
		assertEquals("plain text", request.getResponse().getResponseString());
		// A response built by hand with a gzip header also decodes in getResponseString, not only
		// one read from the network.
		HttpResponse asGiven = new HttpResponse("as-given");
		asGiven.addHeader("Content-Encoding", "gzip");
		asGiven.setBody(zipped.toByteArray());
		assertEquals("plain text", asGiven.getResponseString());
	}

	@Test
	public void streamModeQueuesBodyUntilClose() throws Exception {
		// An HTTP/1.0 reply without Content-Length ends at close. The two pieces give two "chunk"
		// events, and the server's close gives "response".
		new TestServer(server, "HTTP/1.0 200 OK\r\n\r\nfirst".getBytes(), "second".getBytes());
		RecordingRequest request = new RecordingRequest("/stream");
		// Stream mode is set before connecting so it is already on when the first bytes arrive.
		request.getResponse().setStreamMode();
		get(server, request);
		assertEquals("chunk", request.await());
		assertEquals("chunk", request.await());
		assertEquals("response", request.await());
		assertEquals("first", request.getResponse().getResponseString());
		assertEquals("second", request.getResponse().getResponseString());
	}

	@Test
	public void refusedConnectFails() throws Exception {
		// With the listener closed the connect is refused, which is reported as failure event -1.
		server.close();
		assertEquals(-1, get(server, "/refused").await());
	}

	@Test
	public void connectTimeoutFails() throws Exception {
		List<Socket> sockets = new ArrayList<Socket>();
		// The full backlog keeps this connect from finishing, so the 300 ms timeout below produces
		// failure -1.
		TcpClientTest.fillBacklog(server, sockets);
		RecordingRequest request = new RecordingRequest("/timeout");
		SelectorPoolFactory.getInstance(1).connect(InetAddress.getByName("127.0.0.1"), server.getLocalPort(), "test", request, 300, -1, -1);
		assertEquals(-1, request.await());
		for(Socket socket : sockets) {
			socket.close();
		}
	}

	@Test
	public void httpsGet() throws Exception {
		// The SSL read counter is global and cumulative, so the test compares it with a snapshot
		// taken before the request.
		long sslread = NIOTCPBandWidthTracker.getSSLRead();
		try(ServerSocket sslserver = TestKeyStore.server()) {
			new TestServer(sslserver, "HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\nsecret".getBytes());
			RecordingRequest request = new RecordingRequest("/secure");
			// The SSL flag makes the client encrypt and decrypt through an SSL engine, and the
			// bytes it reads count in the SSL read counter checked below.
			request.setSSL(true);
			assertEquals("response", get(sslserver, request).await());
			assertEquals("secret", request.getResponse().getResponseString());
			assertTrue(NIOTCPBandWidthTracker.getSSLRead() > sslread);
		}
	}

	@Test
	public void multipartBodyIsSplit() throws Exception {
		// Two parts, each with its own headers, are separated by "--XYZ", and "--XYZ--" closes the
		// body. body.length() equals its byte count because the text is ASCII.
		String body = "--XYZ\r\nContent-Type: text/plain\r\n\r\npart one\r\n--XYZ\r\nContent-Type: text/html\r\n\r\n<b>two</b>\r\n--XYZ--\r\n";
		new TestServer(server, ("HTTP/1.1 200 OK\r\nContent-Type: multipart/mixed; boundary=XYZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
		RecordingRequest request = get(server, "/multipart");
		assertEquals("response", request.await());
		Multipart multipart = request.getResponse().getMultipartData();
		assertEquals(2, multipart.getCount());
		// Part header names are looked up in lowercase.
		assertEquals("text/plain", multipart.getHeaders(0).get("content-type"));
		assertEquals("part one", new String(multipart.getPart(0)));
		assertEquals("text/html", multipart.getHeaders(1).get("content-type"));
		assertEquals("<b>two</b>", new String(multipart.getPart(1)));
	}

	@Test
	public void websocketFramesAfterUpgrade() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// 0x81 is FIN plus text opcode 1, and 2 is the unmasked payload length of "hi".
		frames.write(new byte[]{(byte) 0x81, 2, 'h', 'i'});
		// Length 126 means a 16-bit length follows: bytes 0 and 200 give 200.
		frames.write(new byte[]{(byte) 0x81, 126, 0, (byte) 200});
		frames.write("x".repeat(200).getBytes());
		// 0x88 is a close frame with an empty payload.
		frames.write(new byte[]{(byte) 0x88, 0});
		TestServer peer = new TestServer(server, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes(), frames.toByteArray());
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Upgrade", "websocket");
		headers.put("Connection", "Upgrade");
		RecordingRequest request = get(server, new RecordingRequest("/ws", headers));
		// Each data frame raises one "chunk", and the close frame raises "response".
		assertEquals("chunk", request.await());
		assertEquals("chunk", request.await());
		assertEquals("response", request.await());
		// getWebsocketFrame takes the first queued frame with its opcode, and getResponseString
		// then takes the next payload.
		WSData first = request.getResponse().getWebsocketFrame();
		assertEquals(1, first.getOpcode());
		assertEquals("hi", new String(first.getData()));
		assertEquals("x".repeat(200), request.getResponse().getResponseString());
		peer.join(5000);
		assertTrue(peer.request.contains("Upgrade: websocket"));
		// The client closes its socket after the close frame.
		assertTrue(peer.clientclosed);
	}

	@Test
	public void debugInfoNamesSelectorThreads() {
		String info = SelectorPoolFactory.getInstance(1).getDebugInfo(true);
		assertTrue(info, info.contains("SelectorProcessor-0") && info.contains("SelectorProcessor-1"));
	}
}
