/*
 * Reports its sums under the product and API names given at construction.
 */
package com.adventnet.wms.nioclient.wmsstats.tcp;

public class NioTcpApiStatsHandler extends NioTcpAbstractStatsHandler {

	private String apiName;
	private String prd;

	/**
	 * Both names go unchanged into every line NioStatsUpdater pushes for this handler.
	 */
	public NioTcpApiStatsHandler(String apiName, String prd) {
		this.apiName = apiName;
		this.prd = prd;
	}

	@Override
	public String getApiName() {
		return apiName;
	}

	@Override
	public String getPrd() {
		return prd;
	}
}
