// Stand-in for the maker's server-common executor library, which is not to be had: receives the executor pools'
// figures for one API and product and logs them.
package com.zoho.wms.servercommon.components.executor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TpeCommonStatsHandler {

	private static final Logger LOGGER = Logger.getLogger("niostats");
	private String name;

	protected TpeCommonStatsHandler(String name) {
		this.name = name;
	}

	public static TpeCommonStatsHandler getInstance(String apiName, String prd) {
		return new TpeCommonStatsHandler(prd + "/" + apiName);
	}

	public void addStats(String pool, int active, int queued, long completed) {
		LOGGER.log(Level.INFO, "TPE {0} pool={1} active={2} queued={3} completed={4}", new Object[]{name, pool, active, queued, completed});
	}
}
