/*
 * Sends one HTTP/1.1 request and parses the reply incrementally through the states HEAD, then
 * LENGTH, CHUNKED, UNTILCLOSE or WEBSOCKET depending on the headers, and finally DONE.
 * processEvent(1) writes the request. processData runs on read readiness: it finishes any SSL
 * handshake first, then feeds the bytes read to parse, and bytes not yet usable wait in pending
 * for the next read. Both entry points are synchronized on the request. complete and fail set DONE
 * before their callback, so onFailure runs at most once and never after onResponse.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthTracker;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.util.SSLHandler;
import com.adventnet.wms.nioclient.websocket.WSData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One HTTP request over a SelectorPool. The caller subclasses it for the callbacks: onChunk for
 * each queued chunk or frame, onResponse once the response is complete, onFailure with the event
 * (-1 connect failure or timeout, -5 error). Event 1 writes the request; read readiness parses the
 * response into getResponse(), which the caller may set to stream or async mode before connecting.
 */
public abstract class HttpRequest {

	private static Logger logger = Logger.getLogger(HttpRequest.class.getName());

	private static final int HEAD = 0;
	private static final int LENGTH = 1;
	private static final int CHUNKED = 2;
	private static final int UNTILCLOSE = 3;
	private static final int WEBSOCKET = 4;
	private static final int DONE = 5;

	private String reqid;
	private String context;
	private String method;
	private String host;
	private String path;
	private HashMap<String, String> headers;
	private byte[] body;
	private boolean highpriority;
	private boolean ssl = false;
	private boolean hsdone = false;
	private boolean internalredirect = false;
	private SocketChannel channel;
	private SelectionKey key;
	private long connectexpiretime;
	private SSLHandler sslhandler;
	private HttpResponse response;
	/**
	 * One plain read takes at most 16 KB; the rest arrives on the next read readiness.
	 */
	private ByteBuffer readbuffer = ByteBuffer.allocate(16384);
	/**
	 * Holds bytes parse could not use yet, such as a partial header block or an incomplete chunk.
	 */
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/**
	 * Accumulates the body unless the response is in stream or async mode.
	 */
	private ByteArrayOutputStream content = new ByteArrayOutputStream();
	private int state = HEAD;
	/**
	 * Bytes still expected for a Content-Length body.
	 */
	private long remaining;

	/**
	 * headers and body may be null; context names the pool the request's work runs on.
	 */
	public HttpRequest(String reqid, String context, String method, String host, String path, HashMap<String, String> headers, byte[] body, boolean highpriority) {
		this.reqid = reqid;
		this.context = context;
		this.method = method;
		this.host = host;
		this.path = path;
		this.headers = headers != null ? headers : new HashMap<String, String>();
		this.body = body;
		this.highpriority = highpriority;
		// The response exists from construction, so the caller can set its mode before connecting.
		response = new HttpResponse(reqid);
	}

	public void onChunk(HttpResponse response) {
	}

	public abstract void onResponse(HttpResponse response);

	public abstract void onFailure(int event);

	public HttpResponse getResponse() {
		return response;
	}

	public String getReqid() {
		return reqid;
	}

	public String getContext() {
		return context;
	}

	public boolean isHighPriority() {
		return highpriority;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isSSL() {
		return ssl;
	}

	public boolean isHSDone() {
		return hsdone;
	}

	public void setHSDone() {
		hsdone = true;
	}

	public void setInternalRedirectRequest(boolean internalredirect) {
		this.internalredirect = internalredirect;
	}

	public void setSocketChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public void setSelectionKey(SelectionKey key) {
		this.key = key;
	}

	public void setConnectExpireTime(long connectexpiretime) {
		this.connectexpiretime = connectexpiretime;
	}

	public long getConnectExpireTime() {
		return connectexpiretime;
	}

	public void changeInterestOps(int ops) {
		key.interestOps(ops);
		// wakeup makes a selector blocked in select pick up the new interest set.
		key.selector().wakeup();
	}

	/**
	 * Begins the SSL handshake once connected; true when it is already done.
	 */
	public boolean doHandshake(SelectionKey key) throws IOException {
		// The handler is always created with "TLS" and the peer port of the connected socket.
		sslhandler = new SSLHandler("TLS", host, channel.socket().getPort());
		return handshake();
	}

	public void close() {
		if(key != null) {
			NIOCommonUtil.safeClose(key);
		} else if(channel != null) {
			try {
				channel.close();
			} catch(IOException e) {
			}
		}
	}

	synchronized void processEvent(int code) {
		// Any code other than 1 is a failure; for example -1 from the connect tracker closes the
		// request and calls onFailure(-1).
		if(code != 1) {
			fail(code);
			return;
		}
		try {
			// The request line and Host header come first, then the caller's headers as given;
			// Content-Length is added only when a body is set.
			StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\n");
			for(Map.Entry<String, String> header : headers.entrySet()) {
				head.append(header.getKey() + ": " + header.getValue() + "\r\n");
			}
			if(body != null) {
				head.append("Content-Length: " + body.length + "\r\n");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// ISO-8859-1 maps each char to one byte; characters outside it become '?'.
			out.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.writeBytes(body != null ? body : new byte[0]);
			ByteBuffer buffer = ByteBuffer.wrap(out.toByteArray());
			if(sslhandler != null) {
				// Retries until the SSL handler reports the buffer written, yielding between
				// attempts; this loop runs on a pool thread.
				while(!sslhandler.write(channel, buffer)) {
					Thread.yield();
				}
			} else {
				// A non-blocking write can take fewer bytes than asked, even zero, so it loops
				// until the buffer is empty and records each count.
				while(buffer.hasRemaining()) {
					NIOTCPBandWidthTracker.updateTCPWrite(channel.write(buffer));
				}
			}
		} catch(IOException e) {
			logger.log(Level.INFO, "Write failed for request " + reqid, e);
			fail(-5);
		}
	}

	synchronized void processData(int readyOps) {
		try {
			// During the handshake, reads only advance it. On completion, interest returns to read
			// and event 1 is dispatched, so the request is written only after the handshake.
			if(sslhandler != null && !hsdone) {
				if(handshake()) {
					setHSDone();
					changeInterestOps(SelectionKey.OP_READ);
					ContextManager.dispatchNetEventProcess(context, this, 1);
				}
				return;
			}
			int n;
			byte[] data;
			if(sslhandler != null) {
				n = sslhandler.read(channel);
				data = sslhandler.getData();
			} else {
				readbuffer.clear();
				n = channel.read(readbuffer);
				NIOTCPBandWidthTracker.updateTCPRead(n);
				// At end of stream n is -1 and Math.max gives an empty array, so parse still runs
				// over any leftover bytes.
				data = Arrays.copyOf(readbuffer.array(), Math.max(n, 0));
			}
			parse(data);
			// On peer close, a read-until-close body is delivered and a WebSocket completes. Both
			// set DONE, so fail then only closes; any other state gets onFailure(-5).
			if(n < 0) {
				if(state == UNTILCLOSE) {
					endBody();
				} else if(state == WEBSOCKET) {
					complete();
				}
				fail(-5);
			} else if(state != DONE || response.isKeepAliveEnabled()) {
				changeInterestOps(SelectionKey.OP_READ);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Read failed for request " + reqid, e);
			fail(-5);
		}
	}

	private boolean handshake() throws IOException {
		boolean done = sslhandler.handshake(channel);
		if(!done) {
			changeInterestOps(SelectionKey.OP_READ | (sslhandler.hasPendingWrite() ? SelectionKey.OP_WRITE : 0));
		}
		return done;
	}

	private void parse(byte[] data) {
		pending.writeBytes(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		// Each pass either advances pos or breaks to wait for more bytes.
		while(state != DONE && pos < buf.length) {
			if(state == HEAD) {
				int end = indexOf(buf, pos, "\r\n\r\n");
				if(end < 0) {
					break;
				}
				String[] lines = new String(buf, pos, end - pos, StandardCharsets.ISO_8859_1).split("\r\n");
				// A limit of 3 keeps spaces in the reason phrase: "HTTP/1.1 404 Not Found" gives
				// code "404" and message "Not Found".
				String[] status = lines[0].split(" ", 3);
				response.setResponseCode(status[1]);
				response.setResponseMessage(status.length > 2 ? status[2] : "");
				for(int i = 1; i < lines.length; i++) {
					int colon = lines[i].indexOf(':');
					// Names are lower-cased, which is why lookups below use "content-length".
					response.addHeader(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
				}
				pos = end + 4;
				String length = response.getResponseHeader("content-length");
				int code = response.getResponseCode();
				// The checks run in order: 101 switches to WebSocket frames, and chunked wins over
				// Content-Length. A length, a 1xx, 204 or 304 status, or a HEAD request gives a
				// fixed length (0 without the header); anything else reads until close. For
				// example, 204 with no Content-Length ends the body at once.
				if(code == 101) {
					response.prepareWSResponseQueue();
					state = WEBSOCKET;
				} else if(response.isChunked()) {
					state = CHUNKED;
				} else if(length != null || code < 200 || code == 204 || code == 304 || method.equals("HEAD")) {
					remaining = length != null ? Long.parseLong(length) : 0;
					state = LENGTH;
					if(remaining == 0) {
						endBody();
					}
				} else {
					state = UNTILCLOSE;
				}
			} else if(state == CHUNKED) {
				int end = indexOf(buf, pos, "\r\n");
				if(end < 0) {
					break;
				}
				// The size is hex, and extensions after ';' are dropped: "1a;ext" gives 26.
				int size = Integer.parseInt(new String(buf, pos, end - pos, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
				if(size == 0) {
					// A zero-size chunk ends the body; any trailer and bytes after it are
					// discarded.
					pos = buf.length;
					complete();
				} else if(buf.length >= end + size + 4) {
					response.addChunk(Arrays.copyOfRange(buf, end + 2, end + 2 + size));
					onChunk(response);
					pos = end + size + 4;
				} else {
					break;
				}
			} else if(state == WEBSOCKET) {
				// The opcode is the low 4 bits of the first byte and the length the low 7 bits of
				// the second. A length of 126 or 127 means a 2- or 8-byte extended length, for a
				// 4- or 10-byte header. If the second byte has not arrived, size 0 gives a header
				// size of 2 and the loop waits.
				int opcode = buf[pos] & 0x0f;
				long size = pos + 1 < buf.length ? buf[pos + 1] & 0x7f : 0;
				int headsize = size == 126 ? 4 : (size == 127 ? 10 : 2);
				if(buf.length - pos < headsize) {
					break;
				}
				for(int i = 2; i < headsize; i++) {
					// Extended length bytes are big-endian, and the first one replaces the 7-bit
					// marker; 126 followed by 0x01 0x00 gives 256.
					size = (i == 2 ? 0 : size << 8) | (buf[pos + i] & 0xff);
				}
				if(buf.length - pos - headsize < size) {
					break;
				}
				byte[] payload = Arrays.copyOfRange(buf, pos + headsize, pos + headsize + (int) size);
				pos += headsize + (int) size;
				// Opcode 8 completes and closes; every other opcode, control frames included, is
				// queued as WSData.
				if(opcode == 8) {
					complete();
					close();
				} else {
					response.addChunk(new WSData(opcode, payload));
					onChunk(response);
				}
			} else {
				// LENGTH consumes at most remaining and UNTILCLOSE takes everything: with
				// remaining 100 and 60 buffered, 60 are consumed and 40 remain.
				int size = state == LENGTH ? (int) Math.min(remaining, buf.length - pos) : buf.length - pos;
				if(response.isStreamOrAsyncMode()) {
					response.addChunk(Arrays.copyOfRange(buf, pos, pos + size));
					onChunk(response);
				} else {
					content.write(buf, pos, size);
				}
				pos += size;
				remaining -= size;
				if(state == LENGTH && remaining == 0) {
					endBody();
				}
			}
		}
		// The unconsumed tail is kept for the next call.
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	/**
	 * A whole body goes through setBody, so gzip is decoded; a multipart one is split into parts.
	 */
	private void endBody() {
		if(!response.isStreamOrAsyncMode()) {
			// In stream or async mode the body already went out as chunks, so nothing is set here.
			byte[] whole = content.toByteArray();
			response.setBody(whole);
			if(response.isMultipart()) {
				response.setMultipartData(new Multipart(whole, response.getResponseHeader("content-type")));
			}
		}
		complete();
	}

	private void complete() {
		state = DONE;
		onResponse(response);
		// Without keep-alive the connection closes right after onResponse.
		if(!response.isKeepAliveEnabled()) {
			close();
		}
	}

	private void fail(int code) {
		// close runs even when already DONE, so errors and end of stream also close keep-alive
		// connections.
		close();
		if(state != DONE) {
			state = DONE;
			onFailure(code);
		}
	}

	private static int indexOf(byte[] buf, int from, String text) {
		byte[] find = text.getBytes(StandardCharsets.ISO_8859_1);
		// Returns -1 when the text is absent or the buffer is shorter than it.
		for(int i = from; i <= buf.length - find.length; i++) {
			if(Arrays.equals(buf, i, i + find.length, find, 0, find.length)) {
				return i;
			}
		}
		return -1;
	}
}
