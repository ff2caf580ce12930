/*
 * A single tracker for HTTP connect deadlines, keyed by each request's SelectionKey. An entry
 * counts only if the key's attached request still holds that exact expire time and its channel is
 * still connecting. A key that passes both checks is closed and detached, and its request gets
 * event -1 on the high-priority pool.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closes requests still connecting at their deadline and gives them the failure event (-1).
 */
public class ConnectTimeOutListener extends VariableTimeOutListener {

	private static Logger logger = Logger.getLogger(ConnectTimeOutListener.class.getName());
	/**
	 * Creating the instance at class load starts its daemon thread; an interval of 0 makes it
	 * sleep until the earliest deadline.
	 */
	public static final ConnectTimeOutListener TRACKER = new ConnectTimeOutListener();

	private ConnectTimeOutListener() {
		super("HttpConnectTimeOutListener", 0);
	}

	public void touch(String reqid, long expiretime, SelectionKey key) {
		// The key is what gets tracked; the request is read back from the key's attachment when
		// the entry comes due.
		touch(key, expiretime);
	}

	public void remove(String reqid, long expiretime, SelectionKey key) {
		remove(key, expiretime);
	}

	@Override
	public boolean isExpired(Object obj) {
		return ((SocketChannel) ((SelectionKey) obj).channel()).isConnectionPending();
	}

	@Override
	public boolean isInvalidEntry(Object obj, long extime) {
		HttpRequest request = (HttpRequest) ((SelectionKey) obj).attachment();
		// Example: an entry touched for 5000, after which the request's expire time becomes 8000,
		// is stale and skipped.
		return request == null || request.getConnectExpireTime() != extime;
	}

	@Override
	public void handleExpired(ArrayList expiredList) {
		for(Object obj : expiredList) {
			SelectionKey key = (SelectionKey) obj;
			HttpRequest request = (HttpRequest) key.attachment();
			logger.log(Level.INFO, "Connect timed out for request {0}", request.getReqid());
			NIOCommonUtil.safeClose(key);
			// Detaching means any later entry for this key finds no request and is treated as
			// invalid; NetTask also drops read work for a key with no attachment.
			key.attach(null);
			// Passing true sends the failure to the high-priority pool whatever the request's own
			// priority is.
			ContextManager.processEventDispatcher(request.getContext(), request, -1, true);
		}
	}
}
