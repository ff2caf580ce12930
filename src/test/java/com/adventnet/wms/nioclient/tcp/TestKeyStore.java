/*
 * Creates a self-signed PKCS12 keystore once per JVM with the JDK's keytool, points the default
 * SSL key and trust store properties at it, and opens an SSL server socket on a free loopback
 * port.
 */
package com.adventnet.wms.nioclient.tcp;

import java.io.File;
import java.net.InetAddress;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A self-signed keystore made with keytool, used as the test server's key and the client's trust store.
 */
public class TestKeyStore {

	private static boolean made = false;

	public static synchronized SSLServerSocket server() throws Exception {
		File store = new File("target/test-keystore.p12");
		// Checked under the class lock, so keytool runs once; the old file is deleted because
		// keytool refuses an alias that already exists.
		if(!made) {
			store.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
			keytool.waitFor();
			made = true;
		}
		System.setProperty("javax.net.ssl.keyStore", store.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		return (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}
}
