package com.adventnet.wms.nioclient.http;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A pool of selector threads that HTTP requests are connected through.
 */
public abstract class SelectorPool {

	public abstract void init() throws IOException;

	public abstract void connect(InetAddress ipAddr, int port, String scope, HttpRequest request, long connecttimeout, int sendbuffersize, int receivebuffersize) throws IOException;

	public abstract String getDebugInfo(boolean details);
}
