/*
 * Routes all HTTP work to an executor named from the context, with a separate high-priority
 * executor per context. Each executor is created the first time its name is used. A work item is a
 * two-element array holding either a request and an event code or a selection key and its ready
 * ops. The shared NetTask tells these apart by the first element and calls processEvent or
 * processData.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.tcp.NioTcpConfManager;
import com.zoho.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.zoho.wms.servercommon.components.executor.WmsTask;

import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs HTTP events and read/write work on the context's pool, with a second pool for high
 * priority requests. A pool is created on first use.
 */
public class ContextManager {

	/**
	 * Names of executors already created; synchronizing on this set stops two threads from
	 * creating the same one.
	 */
	private static HashSet<String> pools = new HashSet<String>();

	private static int threadcount = 5;

	public static void dispatchNetEventProcess(String context, HttpRequest request, int code) {
		// Priority comes from the request here, while processEventDispatcher takes it from the
		// caller.
		processEventDispatcher(context, request, code, request.isHighPriority());
	}

	public static void processEventDispatcher(String context, HttpRequest request, int code, boolean highpriority) {
		execute(context, highpriority, new Object[]{request, code});
	}

	public static void dispatchNetDataProcess(String context, SelectionKey key, int readyOps, boolean highpriority) {
		execute(context, highpriority, new Object[]{key, readyOps});
	}

	private static void execute(String context, boolean highpriority, Object[] work) {
		// Example: context "example" with high priority gives "NIO/HTTP/example/HighPriority".
		String name = "NIO/HTTP/" + context + (highpriority ? "/HighPriority" : "");
		synchronized(pools) {
			if(!pools.contains(name)) {
				// Core and maximum thread counts are both threadcount, which is 5.
				WMSTPExecutorFactory.createNewExecutor(name, threadcount, threadcount, NioTcpConfManager.getTpeKeepaliveTime(), new NetTask(), 1, new LinkedBlockingQueue<>());
				pools.add(name);
			}
		}
		WMSTPExecutorFactory.execute(name, work);
	}

	private static class NetTask implements WmsTask {
		@Override
		public void handle(Object obj) {
			Object[] work = (Object[]) obj;
			if(work[0] instanceof HttpRequest) {
				((HttpRequest) work[0]).processEvent((Integer) work[1]);
			} else {
				SelectionKey key = (SelectionKey) work[0];
				// The request is looked up when the task runs, so a key detached by a connect
				// timeout in the meantime yields null and the work is dropped.
				HttpRequest request = (HttpRequest) key.attachment();
				if(request != null) {
					request.processData((Integer) work[1]);
				}
			}
		}
	}
}
