// Stand-in for the maker's server-common executor library, which is not to be had: the server's own executor
// figures handler.
package com.zoho.wms.servercommon.components.executor;

public class TpeServerCommonStatsHandler extends TpeCommonStatsHandler {

	private static final TpeServerCommonStatsHandler INSTANCE = new TpeServerCommonStatsHandler();

	private TpeServerCommonStatsHandler() {
		super("servercommon");
	}

	public static TpeServerCommonStatsHandler getInstance() {
		return INSTANCE;
	}
}
