/*
 * A daemon thread that loops on select with a timeout. Each pass registers newly queued channels
 * for connect and handles the selected keys. When the configured intervals have passed, it also
 * scans every key for connect and handshake deadlines. connect runs on the caller's thread: it
 * starts a non-blocking connect, then queues the assembler and wakes the selector, because
 * register would block during a select in progress. Events reach the assembler's callbacks through
 * TCPEventDispatcher, and the one readbuffer is shared by all plain reads on this thread.
 */
package com.adventnet.wms.nioclient.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One thread owning one Selector. Other threads only queue new channels; this thread registers
 * them, finishes their connects and handshakes, reads, writes and checks the connect and
 * handshake deadlines.
 */
public class NioSelector extends Thread {

	private static Logger logger = Logger.getLogger(NioSelector.class.getName());
	/**
	 * Numbers the threads NioSelector-0, NioSelector-1 and so on, in creation order.
	 */
	private static int count = 0;

	private Selector selector;
	private int selecttimeout;
	private ConcurrentLinkedQueue<PacketAssembler> pending = new ConcurrentLinkedQueue<PacketAssembler>();
	private ByteBuffer readbuffer = ByteBuffer.allocate(16384);
	private long lastconnectcheck = System.currentTimeMillis();
	private long lasthandshakecheck = System.currentTimeMillis();

	public NioSelector(int selecttimeout) throws IOException {
		super("NioSelector-" + (count++));
		this.selecttimeout = selecttimeout;
		selector = Selector.open();
		setDaemon(true);
	}

	public void connect(String host, int port, PacketAssembler pasm, int sendbuffersize, long connecttimeout) throws IOException {
		InetSocketAddress address = new InetSocketAddress(host, port);
		// An unresolved host fails before any channel is opened.
		if(address.isUnresolved()) {
			throw new UnknownHostException(host);
		}
		SocketChannel channel = SocketChannel.open();
		channel.configureBlocking(false);
		// -1 leaves the system default send buffer.
		if(sendbuffersize != -1) {
			channel.socket().setSendBufferSize(sendbuffersize);
		}
		// init comes first so the start time and connect deadline exist before the selector can
		// see the channel.
		pasm.init(channel, host, connecttimeout);
		if(NioTcpConfManager.isNetEventDebugEnabled()) {
			logger.log(Level.INFO, "Connecting to {0}:{1}", new Object[]{host, port});
		}
		// A non-blocking connect is finished later by finishConnect on OP_CONNECT.
		channel.connect(address);
		pending.add(pasm);
		selector.wakeup();
	}

	void setInterest(SelectionKey key, int ops) {
		key.interestOps(ops);
		selector.wakeup();
	}

	@Override
	public void run() {
		while(true) {
			try {
				// A positive selecttimeout bounds the wait, so deadline scans still run with no
				// traffic; 0 would block until a key fires or a wakeup.
				selector.select(selecttimeout);
				PacketAssembler pasm;
				while((pasm = pending.poll()) != null) {
					// Registration happens on this thread with the assembler as the attachment,
					// and the key is stored for write and close.
					pasm.setKey(pasm.getChannel().register(selector, SelectionKey.OP_CONNECT, pasm));
				}
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while(it.hasNext()) {
					SelectionKey key = it.next();
					// The key leaves the selected set; otherwise it would stay there on the next
					// pass.
					it.remove();
					handleKey(key, (PacketAssembler) key.attachment());
				}
				long now = System.currentTimeMillis();
				// Each check runs only once its own interval has passed, and only that check's
				// timestamp resets.
				boolean connectcheck = now - lastconnectcheck >= NioTcpConfManager.getConnectTimeOutListenerTimeInterval();
				boolean handshakecheck = now - lasthandshakecheck >= NioTcpConfManager.getHandShakeTimeOutTrackerInterval();
				lastconnectcheck = connectcheck ? now : lastconnectcheck;
				lasthandshakecheck = handshakecheck ? now : lasthandshakecheck;
				if(connectcheck || handshakecheck) {
					for(SelectionKey key : selector.keys()) {
						pasm = (PacketAssembler) key.attachment();
						// A connect timeout takes precedence, so one key gets at most one reason
						// per scan.
						int reason = connectcheck && pasm.isConnectExpired(now) ? NioTCPConstants.TIMEOUT : (handshakecheck && pasm.isHandShakeExpired(now) ? NioTCPConstants.HANDSHAKE_TIMEOUT : 0);
						if(reason != 0) {
							// Timeouts close without notify and report ON_DISCONNECT with the
							// reason, so no ON_CLOSE is raised.
							pasm.close(false);
							TCPEventDispatcher.process(pasm, NioTCPConstants.ON_DISCONNECT, reason);
						}
					}
				}
			} catch(Exception e) {
				logger.log(Level.WARNING, "Exception in " + getName(), e);
			}
		}
	}

	private void handleKey(SelectionKey key, PacketAssembler pasm) {
		if(!key.isValid()) {
			return;
		}
		if(key.isConnectable()) {
			try {
				// false means the connect is still pending; the next OP_CONNECT tries again.
				if(!pasm.getChannel().finishConnect()) {
					return;
				}
			} catch(IOException e) {
				pasm.close(false);
				// The reported time is the milliseconds since init recorded the connect start.
				TCPEventDispatcher.process(pasm, NioTCPConstants.ON_CONNECT_FAILURE, System.currentTimeMillis() - pasm.getConnectStartTime());
				return;
			}
			try {
				// connected switches interest to read (plus write if data is queued) and creates
				// any SSL handler before onConnect is dispatched. handshake then starts SSL and
				// TLS connections and does nothing for plain ones.
				pasm.connected();
				TCPEventDispatcher.process(pasm, NioTCPConstants.ON_CONNECT);
				pasm.handshake();
			} catch(IOException e) {
				disconnect(pasm, e);
			}
			return;
		}
		try {
			// read returns false at end of stream, which is reported as a disconnect.
			if(key.isReadable() && !pasm.read(readbuffer)) {
				if(NioTcpConfManager.isCloseReadDebugEnabled()) {
					logger.log(Level.INFO, "Peer closed {0} local port {1}", new Object[]{pasm.getServerName(), pasm.getLocalPort()});
				}
				disconnect(pasm, null);
				return;
			}
			// Validity is checked again because the key may have been cancelled since selection,
			// for example by close.
			if(key.isValid() && key.isWritable()) {
				pasm.flush();
			}
		} catch(IOException e) {
			disconnect(pasm, e);
		}
	}

	private void disconnect(PacketAssembler pasm, Exception e) {
		if(e != null && NioTcpConfManager.isExceptionLogsEnabled()) {
			logger.log(Level.INFO, "Exception on " + pasm.getServerName(), e);
		}
		// The closed check keeps a connection already closed from getting a second ON_DISCONNECT.
		if(!pasm.isClosed()) {
			pasm.close(false);
			TCPEventDispatcher.process(pasm, NioTCPConstants.ON_DISCONNECT, NioTCPConstants.DISCONNECT);
		}
	}
}
