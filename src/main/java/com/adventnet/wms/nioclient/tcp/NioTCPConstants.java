/*
 * Integer codes passed to TCP event dispatch. Failure outcomes are negative, connect and read are
 * 0 and 1, and internal events are 3 to 8. The heartbeat monitor, for example, dispatches
 * ON_DISCONNECT with DISCONNECT.
 */
package com.adventnet.wms.nioclient.tcp;

public class NioTCPConstants {
	
	public static final int DISCONNECT = -1;
	public static final int RETRY = -2;
	public static final int TIMEOUT = -3;
	public static final int CONNECT_FAILURE = -4;
	public static final int HANDSHAKE_TIMEOUT = -5;
	
	public static final int CONNECT = 0;
	public static final int READ = 1;
	
	//Internal Events
	public static final int ON_CONNECT = 3;
	public static final int ON_CONNECT_FAILURE = 4;
	public static final int ON_DISCONNECT = 5;
	public static final int ON_HANDSHAKE= 6;
	public static final int ON_DATA = 7;
	public static final int ON_CLOSE = 8;
}
