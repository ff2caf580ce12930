/*
 * Holds one connection's state, shared between caller threads and the selector thread. Callers use
 * write, which queues buffers, and close; the selector thread calls init, connected, handshake,
 * read and flush. Each read becomes a packet in a queue plus an ON_DATA event, and retrieveData
 * takes packets in arrival order. updateInterest keeps OP_READ and adds OP_WRITE only when there
 * is something to send. When a heartbeat period is set, the deadline moves forward on connect and
 * on every read.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.stats.tracker.NIOTCPBandWidthTracker;
import com.adventnet.wms.nioclient.util.SSLHandler;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One TCP connection. The caller subclasses it for the callbacks, which TCPEventDispatcher runs
 * one at a time per connection. A packet is what one read brought. SSL and TLS connections
 * handshake after the connect and exchange encrypted bytes.
 */
public abstract class PacketAssembler {

	private static Logger logger = Logger.getLogger(PacketAssembler.class.getName());

	public static final int PLAIN = 0;
	public static final int SSL = 1;
	public static final int TLS = 2;

	private int type;
	private NioSelector selector;
	private final Object eventLock = new Object();
	/**
	 * One entry per read; several can build up while ON_DATA handlers lag, and
	 * invokeOnDataIfNeeded dispatches again if any remain.
	 */
	private ConcurrentLinkedQueue<byte[]> packets = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * This queue's monitor also guards interest changes, so write and flush do not race over
	 * OP_WRITE.
	 */
	private ConcurrentLinkedQueue<ByteBuffer> writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();
	/**
	 * Insertion-ordered timestamps such as connecttime and handshaketime, logged on close.
	 */
	private LinkedHashMap<String, Long> report = new LinkedHashMap<String, Long>();
	private SocketChannel channel;
	private SelectionKey key;
	private String servername;
	private int localport = -1;
	private long connectstarttime;
	private long connectexpiretime;
	private long handshakeexpiretime;
	private SSLHandler ssl = null;
	private long heartbeatperiod = 0;
	/**
	 * volatile because threads other than the selector read it.
	 */
	private volatile long maxallowedheartbeattime = 0;
	private volatile boolean closed = false;

	public PacketAssembler() {
		this(PLAIN);
	}

	/**
	 * type is PLAIN, SSL or TLS.
	 */
	public PacketAssembler(int type) {
		this.type = type;
	}

	public abstract void onConnect();

	public abstract void onConnectFailure(long timetaken);

	public abstract void onDisconnect(int reason);

	public abstract void onHandshake();

	public abstract void onData(byte[] data);

	public abstract void onClose();

	public boolean isPlain() {
		return type == PLAIN;
	}

	public boolean isSSL() {
		return type == SSL;
	}

	public boolean isTLS() {
		return type == TLS;
	}

	public void setSelector(NioSelector selector) {
		this.selector = selector;
	}

	public Object getEventLock() {
		return eventLock;
	}

	public byte[] retrieveData() {
		return packets.poll();
	}

	public void invokeOnDataIfNeeded() {
		if(!packets.isEmpty()) {
			TCPEventDispatcher.process(this, NioTCPConstants.ON_DATA);
		}
	}

	/**
	 * Queues the bytes; the selector thread writes them.
	 */
	public void write(byte[] data) {
		synchronized(writeQueue) {
			writeQueue.add(ByteBuffer.wrap(data));
			// Before registration the key is null and the data only waits; once connected,
			// updateInterest adds OP_WRITE for it.
			if(key != null && channel.isConnected()) {
				updateInterest();
			}
		}
	}

	/**
	 * With notify, ON_CLOSE is dispatched; without, the caller dispatches what fits.
	 */
	public void close(boolean notify) {
		synchronized(this) {
			// The check and set happen under the monitor, so only the first call closes and can
			// dispatch ON_CLOSE.
			if(closed) {
				return;
			}
			closed = true;
		}
		try {
			if(key != null) {
				// Cancelling first makes the selector drop the key.
				key.cancel();
			}
			channel.close();
		} catch(Exception e) {
			if(NioTcpConfManager.isExceptionLogsEnabled()) {
				logger.log(Level.INFO, "Exception while closing " + servername, e);
			}
		}
		if(NioTcpConfManager.isCloseReadDebugEnabled()) {
			logger.log(Level.INFO, "Closed {0} local port {1} report {2}", new Object[]{servername, localport, report});
		}
		if(notify) {
			TCPEventDispatcher.process(this, NioTCPConstants.ON_CLOSE);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public int getLocalPort() {
		return localport;
	}

	public String getServerName() {
		return servername;
	}

	public long getConnectStartTime() {
		return connectstarttime;
	}

	public NioTcpAbstractStatsHandler getStatsObj() {
		return NioTcpConfManager.getInfluxStatsObj();
	}

	public synchronized void addStatsInReport(String name, long time) {
		report.put(name, time);
	}

	/**
	 * Period in ms within which the peer must send something, else the connection is closed; 0 is off.
	 */
	public void setHeartBeatPeriod(long period) {
		heartbeatperiod = period;
	}

	public long getMaxAllowedHeartBeatTime() {
		return maxallowedheartbeattime;
	}

	public boolean isInvalidHeartBeatTimeoutEntry(long extime) {
		// An entry is stale once closed, or once touchHeartBeat has moved the deadline since that
		// entry was made.
		return closed || extime != maxallowedheartbeattime;
	}

	void init(SocketChannel channel, String servername, long connecttimeout) {
		this.channel = channel;
		this.servername = servername;
		connectstarttime = System.currentTimeMillis();
		// Example: a start of 10000 with a 5000 ms timeout expires at 15000, which NioSelector's
		// scan checks.
		connectexpiretime = connectstarttime + connecttimeout;
	}

	SocketChannel getChannel() {
		return channel;
	}

	void setKey(SelectionKey key) {
		this.key = key;
	}

	boolean isConnectExpired(long now) {
		// Only a channel not yet connected can hit the connect deadline.
		return !closed && !channel.isConnected() && now >= connectexpiretime;
	}

	boolean isHandShakeExpired(long now) {
		return !closed && ssl != null && !ssl.isHSDone() && now >= handshakeexpiretime;
	}

	/**
	 * Called on the selector thread once the connect finished.
	 */
	void connected() throws IOException {
		localport = channel.socket().getLocalPort();
		addStatsInReport("connecttime", System.currentTimeMillis());
		touchHeartBeat();
		if(!isPlain()) {
			// The handshake deadline counts from the moment the connect finished.
			handshakeexpiretime = System.currentTimeMillis() + NioTcpConfManager.getHandShakeMaxTime();
			ssl = new SSLHandler(isSSL() ? "SSL" : "TLS", servername, channel.socket().getPort());
		}
		updateInterest();
	}

	/**
	 * Carries an unfinished handshake on; ON_HANDSHAKE once it is done.
	 */
	void handshake() throws IOException {
		if(ssl != null && !ssl.isHSDone()) {
			// ON_HANDSHAKE is dispatched only on the call that completes the handshake; later
			// calls skip this block.
			if(ssl.handshake(channel)) {
				addStatsInReport("handshaketime", System.currentTimeMillis());
				TCPEventDispatcher.process(this, NioTCPConstants.ON_HANDSHAKE);
			}
			// Interest updates either way: pending handshake bytes get OP_WRITE now, and queued
			// data gets it once the handshake is done.
			updateInterest();
		}
	}

	/**
	 * Reads what the channel holds into one packet; false at end of stream.
	 */
	boolean read(ByteBuffer buffer) throws IOException {
		byte[] packet;
		if(ssl != null) {
			if(ssl.read(channel) < 0) {
				return false;
			}
			// An SSL read may advance an unfinished handshake; handshake records can leave getData
			// empty, which raises no ON_DATA.
			handshake();
			packet = ssl.getData();
		} else {
			buffer.clear();
			int n = channel.read(buffer);
			if(n < 0) {
				return false;
			}
			NIOTCPBandWidthTracker.updateTCPRead(n);
			// The bytes are copied out because the selector reuses the buffer for the next read.
			packet = new byte[n];
			System.arraycopy(buffer.array(), 0, packet, 0, n);
		}
		// Any successful read, even an empty one, pushes the heartbeat deadline forward.
		touchHeartBeat();
		if(NioTcpConfManager.isReadWriteDebugEnabled()) {
			logger.log(Level.INFO, "Read {0} bytes from {1} local port {2}", new Object[]{packet.length, servername, localport});
		}
		if(packet.length > 0) {
			packets.add(packet);
			TCPEventDispatcher.process(this, NioTCPConstants.ON_DATA);
		}
		return true;
	}

	/**
	 * Writes what is queued as far as the channel takes it; write interest stays until all is out.
	 */
	void flush() throws IOException {
		if(ssl != null && !ssl.isHSDone()) {
			// While handshaking, write readiness only advances the handshake and queued data
			// waits.
			handshake();
			return;
		}
		synchronized(writeQueue) {
			ByteBuffer buffer;
			while((buffer = writeQueue.peek()) != null) {
				if(ssl != null) {
					// When the SSL write does not finish, the buffer stays at the head for the
					// next write readiness.
					if(!ssl.write(channel, buffer)) {
						return;
					}
				} else {
					NIOTCPBandWidthTracker.updateTCPWrite(channel.write(buffer));
					// After a partial write, returning before updateInterest keeps OP_WRITE set.
					if(buffer.hasRemaining()) {
						return;
					}
				}
				// A buffer leaves the queue only once fully written, which keeps the order.
				writeQueue.poll();
				if(NioTcpConfManager.isReadWriteDebugEnabled()) {
					logger.log(Level.INFO, "Wrote {0} bytes to {1} local port {2}", new Object[]{buffer.limit(), servername, localport});
				}
			}
			updateInterest();
		}
	}

	/**
	 * Write interest while encrypted bytes wait, or queued data may go out.
	 */
	private void updateInterest() {
		synchronized(writeQueue) {
			boolean write = (ssl == null || ssl.isHSDone()) && !writeQueue.isEmpty();
			// A plain connection with an empty queue gets OP_READ only. An SSL connection
			// mid-handshake with bytes pending gets READ and WRITE, even though its queued data is
			// held back.
			selector.setInterest(key, SelectionKey.OP_READ | (write || (ssl != null && ssl.hasPendingWrite()) ? SelectionKey.OP_WRITE : 0));
		}
	}

	private void touchHeartBeat() {
		if(heartbeatperiod > 0) {
			long extime = System.currentTimeMillis() + heartbeatperiod;
			// The old entry is removed before the new one is added, so the tracker holds one live
			// deadline per connection.
			TCPConnectionHeartBeatMonitor.TRACKER.remove(this, maxallowedheartbeattime);
			maxallowedheartbeattime = extime;
			TCPConnectionHeartBeatMonitor.TRACKER.touch(this, extime);
		}
	}
}
