/*
 * Starts an MQServer on two free loopback ports with its own data folder and hands out clients and
 * a base URL aimed at it. The constructor writes ports, data path and password into the server's
 * init parameters, starts it embedded, then blocks until both ports accept connections, so tests
 * can use the clients at once.
 */
package com.calriza;

import com.calriza.client.HttpMQClient;
import com.calriza.client.TcpClient;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** Starts servers for the tests on free loopback ports with a data folder of their own. */
public final class TestServers {

	public final int httpPort;
	public final int tcpPort;
	public final MQServer server;

	private TestServers(MQServer server, File dataDir, String password) throws Exception {
		this.httpPort = freePort();
		this.tcpPort = freePort();
		// The password is set as given; start(File) passes an empty one.
		this.server = server.addInitParams("listen_ip", "127.0.0.1").addInitParams("listen_port", "" + httpPort)
				.addInitParams("tcp_port", "" + tcpPort).addInitParams("datapath", dataDir.getPath())
				.addInitParams("password", password);
		server.embeded();
		awaitPort(httpPort);
		awaitPort(tcpPort);
	}

	public static TestServers start(File dataDir) throws Exception {
		return new TestServers(new MQServer(), dataDir, "");
	}

	public static TestServers start(MQServer server, File dataDir, String password) throws Exception {
		return new TestServers(server, dataDir, password);
	}

	public HttpMQClient http() {
		return new HttpMQClient("127.0.0.1", httpPort);
	}

	public TcpClient tcp() {
		return new TcpClient("127.0.0.1", tcpPort, false, "");
	}

	public String url() {
		return "http://127.0.0.1:" + httpPort + "/";
	}

	/** Stops the server and waits until its store is closed. */
	public void stop() throws InterruptedException {
		server.stop();
		// Scans every live thread for one named httpmq-stop and joins each match for at most 10 s.
		// If none exists, stop returns as soon as server.stop() does.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("httpmq-stop".equals(t.getName())) {
				t.join(10000);
			}
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sends a command, closes the sending side and tells whether the server then closes the connection. */
	public static boolean serverClosesAfterTheClient(int port, String command) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(command.getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			// readAllBytes returns only at end of stream, which comes when the server closes its
			// side. If it stays open, the 5 s read timeout fires and the method answers false.
			// Other I/O errors propagate.
			s.getInputStream().readAllBytes();
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	public static void awaitPort(int port) throws InterruptedException {
		// 300 tries 50 ms apart give the server about 15 s to start listening before the test
		// fails.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("nothing listens on port " + port);
	}
}
