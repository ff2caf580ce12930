// Stand-in for the maker's server-common executor library, which is not to be had: a task that a named pool runs.
package com.zoho.wms.servercommon.components.executor;

public interface WmsTask {
	public void handle(Object obj);
}
