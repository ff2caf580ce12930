/*
 * A command-line demo of both clients. With "http" as the first argument it builds one selector
 * pool, sends a GET for PATH to HOST:PORT and prints the response; the callbacks end the process
 * with 0 on a response or 1 on a failure, and 2 follows if neither comes within ten seconds. Any
 * other mode turns on bandwidth stats and starts the selector and dispatcher threads. It then
 * connects a PacketAssembler that sends TEXT plus a newline on connect and prints each callback,
 * closes it after one second, and prints the bandwidth and per-type connect counts.
 */
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.rtsp.SelectorPoolFactory;
import com.adventnet.wms.nioclient.stats.NIOWebStatsManager;
import com.adventnet.wms.nioclient.tcp.NioSelectorFactory;
import com.adventnet.wms.nioclient.tcp.PacketAssembler;
import com.adventnet.wms.nioclient.tcp.TCPEventDispatcher;

import java.net.InetAddress;

/**
 * java -cp target/classes examples/NioClientExample.java tcp HOST PORT TEXT [ssl|tls]
 * java -cp target/classes examples/NioClientExample.java http HOST PORT PATH [ssl]
 */
public class NioClientExample {

	public static void main(String[] args) throws Exception {
		// Only an exact "http" takes this branch; any other first argument runs the TCP demo
		// below.
		if(args[0].equals("http")) {
			SelectorPoolFactory.init(1, 1);
			HttpRequest request = new HttpRequest("example", "example", "GET", args[1], args[3], null, null, false) {
				public void onResponse(HttpResponse response) {
					System.out.println(response.getResponseCode() + " " + response.getResponseMessage() + "\n" + response.getResponseHeaders() + "\n" + response.getResponseString());
					System.exit(0);
				}
				public void onFailure(int event) { System.out.println("onFailure " + event); System.exit(1); }
			};
			// A fifth argument of any value turns SSL on for the HTTP request.
			request.setSSL(args.length > 4);
			// Following the SelectorPool signature, 5000 is the connect timeout in ms and the two
			// -1 values are the send and receive buffer sizes.
			SelectorPoolFactory.getInstance(1).connect(InetAddress.getByName(args[1]), Integer.parseInt(args[2]), "example", request, 5000, -1, -1);
			// The callbacks exit the process, so reaching the next line means no response and no
			// failure arrived in ten seconds.
			Thread.sleep(10000);
			System.exit(2);
		}
		NioConfManager.setBandWidthStatsEnabled(true);
		NioSelectorFactory.initialize(1);
		TCPEventDispatcher.initialize(2);
		// Fewer than five arguments gives PLAIN, "ssl" gives SSL and any other fifth value gives
		// TLS; for example "tls" or "x" both give TLS.
		int type = args.length < 5 ? PacketAssembler.PLAIN : (args[4].equals("ssl") ? PacketAssembler.SSL : PacketAssembler.TLS);
		PacketAssembler pasm = new PacketAssembler(type) {
			// write only queues the bytes; the selector thread sends them once the channel is
			// writable.
			public void onConnect() { System.out.println("onConnect"); write((args[3] + "\n").getBytes()); }
			public void onConnectFailure(long timetaken) { System.out.println("onConnectFailure after " + timetaken + " ms"); }
			public void onDisconnect(int reason) { System.out.println("onDisconnect " + reason); }
			public void onHandshake() { System.out.println("onHandshake"); }
			public void onData(byte[] data) { System.out.println("onData " + new String(data)); }
			public void onClose() { System.out.println("onClose"); }
		};
		NioSelectorFactory.connect(args[1], Integer.parseInt(args[2]), pasm);
		Thread.sleep(1000);
		// Closing with notify dispatches ON_CLOSE, and the short sleep gives onClose time to print
		// before the stats.
		pasm.close(true);
		Thread.sleep(200);
		System.out.println("bandwidth " + NIOWebStatsManager.getBandwidthStats());
		System.out.println("connects plain " + NioSelectorFactory.getPlainConnectCount() + ", ssl " + NioSelectorFactory.getSSLConnectCount() + ", tls " + NioSelectorFactory.getTLSConnectCount());
	}
}
