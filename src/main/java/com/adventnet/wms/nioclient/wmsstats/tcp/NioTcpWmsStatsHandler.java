/*
 * Reports its sums with "wms" as both product and API name.
 */
package com.adventnet.wms.nioclient.wmsstats.tcp;

public class NioTcpWmsStatsHandler extends NioTcpAbstractStatsHandler {

	@Override
	public String getApiName() {
		return "wms";
	}

	@Override
	public String getPrd() {
		return "wms";
	}
}
