/*
 * Tracks objects against deadlines in a TreeMap from deadline to the set due then, guarded by the
 * map's own monitor. touch adds an entry and wakes the thread when that deadline becomes the
 * earliest. The run loop drains every bucket whose time has passed and keeps the objects the
 * subclass reports as valid for that deadline and expired. It hands them to handleExpired outside
 * the lock.
 */
package com.adventnet.wms.nioclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks objects against their deadlines on one daemon thread. An object may be touched again with
 * a new deadline; isInvalidEntry tells which of its entries are stale.
 */
public abstract class VariableTimeOutListener extends Thread {

	private static Logger logger = Logger.getLogger(VariableTimeOutListener.class.getName());

	/**
	 * Keys are epoch milliseconds. One object can sit in several buckets after repeated touches,
	 * and isInvalidEntry is what screens out the older ones.
	 */
	private final TreeMap<Long, HashSet<Object>> entries = new TreeMap<Long, HashSet<Object>>();

	protected volatile long interval;

	/**
	 * With an interval above 0 the thread wakes every interval ms, else at the earliest deadline.
	 */
	public VariableTimeOutListener(String name, long interval) {
		super(name);
		this.interval = interval;
		setDaemon(true);
		start();
	}

	public abstract boolean isExpired(Object obj);

	public abstract boolean isInvalidEntry(Object obj, long extime);

	public abstract void handleExpired(ArrayList expiredList);

	public void touch(Object obj, long expiretime) {
		synchronized(entries) {
			// The thread is notified only when the new deadline comes before the current first
			// one, because a later deadline cannot shorten the wait in progress.
			boolean earliest = entries.isEmpty() || expiretime < entries.firstKey();
			entries.computeIfAbsent(expiretime, k -> new HashSet<Object>()).add(obj);
			if(earliest) {
				entries.notify();
			}
		}
	}

	public void remove(Object obj, long expiretime) {
		synchronized(entries) {
			HashSet<Object> set = entries.get(expiretime);
			// An emptied bucket is dropped, so firstKey always names a bucket that still holds
			// objects.
			if(set != null && set.remove(obj) && set.isEmpty()) {
				entries.remove(expiretime);
			}
		}
	}

	@Override
	public void run() {
		while(true) {
			ArrayList expired = new ArrayList();
			try {
				synchronized(entries) {
					long now = System.currentTimeMillis();
					while(!entries.isEmpty() && entries.firstKey() <= now) {
						// The whole bucket is removed, so objects judged invalid or not yet
						// expired are not checked again for this deadline.
						Map.Entry<Long, HashSet<Object>> entry = entries.pollFirstEntry();
						for(Object obj : entry.getValue()) {
							if(!isInvalidEntry(obj, entry.getKey()) && isExpired(obj)) {
								expired.add(obj);
							}
						}
					}
					if(expired.isEmpty()) {
						// All keys up to now were just drained, so firstKey - now is at least 1
						// and never turns into wait(0); for example, now 1000 and first deadline
						// 1250 gives wait(250). With no entries, wait(0) blocks until touch
						// notifies.
						entries.wait(interval > 0 ? interval : (entries.isEmpty() ? 0 : entries.firstKey() - now));
						continue;
					}
				}
				// Running outside the lock lets other threads touch and remove entries while the
				// batch is handled.
				handleExpired(expired);
			} catch(Exception e) {
				// The exception is logged and the loop goes on, so the thread keeps running.
				logger.log(Level.WARNING, "Exception in " + getName(), e);
			}
		}
	}
}
