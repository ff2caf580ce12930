package com.adventnet.wms.nioclient.tcp;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records each callback as {name, value} for the tests to wait on.
 */
public class RecordingAssembler extends PacketAssembler {

	final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	RecordingAssembler(int type) {
		super(type);
	}

	public void onConnect() { events.add(new Object[]{"connect", null}); }
	public void onConnectFailure(long timetaken) { events.add(new Object[]{"connectfailure", timetaken}); }
	public void onDisconnect(int reason) { events.add(new Object[]{"disconnect", reason}); }
	public void onHandshake() { events.add(new Object[]{"handshake", null}); }
	public void onData(byte[] data) { events.add(new Object[]{"data", data}); }
	public void onClose() { events.add(new Object[]{"close", null}); }

	/**
	 * The value of the next callback named name, skipping others; null when none comes within ms.
	 */
	Object next(String name, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		Object[] event;
		while((event = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if(event[0].equals(name)) {
				return event[1] == null ? "" : event[1];
			}
		}
		return null;
	}

	Object await(String name) throws InterruptedException {
		Object value = next(name, 5000);
		assertNotNull("no " + name, value);
		return value;
	}

	/**
	 * The data callbacks joined until length bytes came.
	 */
	String awaitData(int length) throws InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while(out.size() < length) {
			out.writeBytes((byte[]) await("data"));
		}
		return out.toString();
	}
}
