// Stand-in for the maker's server-common executor library, which is not to be had: named thread pools that hand
// each submitted object to the pool's WmsTask.
package com.zoho.wms.servercommon.components.executor;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WMSTPExecutorFactory {

	private static Hashtable<String, ThreadPoolExecutor> executors = new Hashtable<String, ThreadPoolExecutor>();
	private static Hashtable<String, WmsTask> tasks = new Hashtable<String, WmsTask>();

	/**
	 * The int before the queue is not used by this stand-in.
	 */
	public static void createNewExecutor(String name, int core, int max, int keepAliveSeconds, WmsTask task, int unused, BlockingQueue<Runnable> queue) {
		AtomicInteger count = new AtomicInteger(0);
		ThreadPoolExecutor tpe = new ThreadPoolExecutor(core, max, keepAliveSeconds, TimeUnit.SECONDS, queue, r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		tasks.put(name, task);
		executors.put(name, tpe);
	}

	public static void execute(String name, Object obj) {
		WmsTask task = tasks.get(name);
		executors.get(name).execute(() -> task.handle(obj));
	}

	public static Hashtable<String, ThreadPoolExecutor> getExecutors() {
		return executors;
	}
}
