/*
 * Runs each main in a child JVM with this test's class path, from a fresh temporary folder, with
 * all output going to out.log there. Each test waits for the ports to open, drives the server
 * through clients, and checks that a stop command ends the process with exit status 0. @After
 * force-kills any process still alive, so a failed test leaves no server behind.
 */
package com.calriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calriza.client.HttpMQClient;
import com.calriza.client.TcpClient;
import com.calriza.depricated.MQServerNotJDKButNIOTCPHttpServerBackUp;
import com.calriza.depricated.NioTCPServerHandler;
import com.calriza.depricated.NioTcpMQClient;
import com.calriza.httpmq.net.TcpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The programs' mains, each started as its own process the way a user starts it. */
public class MainProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process process;

	@After
	public void kill() throws InterruptedException {
		if (process != null && process.isAlive()) {
			process.destroyForcibly().waitFor();
		}
	}

	private Process launch(Class<?> main, String... args) throws IOException {
		// under a platform charset other than UTF-8, so the charsets on the wire are the programs' own
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		File dir = tmp.newFolder();
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
		return process;
	}

	/**
	 * An exit value of 0 within 20 seconds shows that stop took the exitOnStop path that launch
	 * sets.
	 */
	private void assertStopEndsTheProcess(HttpMQClient client) throws InterruptedException {
		assertTrue(client.stop());
		assertTrue("the server process did not end", process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	@Test
	public void mqServerStartsOnTheOptionsPortsAndStopEndsIt() throws Exception {
		int http = TestServers.freePort(), tcp = TestServers.freePort();
		launch(MQServer.class, "-listen_port", "" + http, "-tcp_port", "" + tcp, "-datapath", tmp.newFolder().getPath());
		TestServers.awaitPort(http);
		TestServers.awaitPort(tcp);
		HttpMQClient client = new HttpMQClient("127.0.0.1", http);
		assertEquals("HTTPSQS_PUT_OK", client.put("m", "中文 hello"));
		assertEquals("HTTPSQS_PUT_OK", client.put("m", "中文 again"));
		// Auth is off and the password empty, since this server was started without one.
		TcpClient tcpClient = new TcpClient("127.0.0.1", tcp, false, "");
		assertEquals("中文 hello", tcpClient.get("m", "utf-8"));
		assertEquals("中文 again", client.get("m", "utf-8"));
		tcpClient.close();
		assertStopEndsTheProcess(client);
	}

	@Test
	public void mqServerReadsThePropertiesFileAndTheCommandLineWins() throws Exception {
		int http = TestServers.freePort(), tcp = TestServers.freePort();
		File props = tmp.newFile("httpmq.properties");
		// The file sets listen_port=1 but the command line gives the real port, which wins;
		// tcp_port, datapath and the password still come from the file.
		Files.writeString(props.toPath(), "listen_port=1\ntcp_port=" + tcp + "\npassword=filepass\ndatapath="
				+ tmp.newFolder().getPath() + "\n");
		launch(MQServer.class, "-config_file_addr", props.getPath(), "-listen_port", "" + http);
		TestServers.awaitPort(http);
		TestServers.awaitPort(tcp);
		// An unauthenticated put is refused, and only a client sending filepass may stop the
		// server.
		assertEquals("HTTPSQS_AUTH_FAILED", new HttpMQClient("127.0.0.1", http).put("m", "x"));
		assertStopEndsTheProcess(new HttpMQClient("127.0.0.1", http, true, "filepass"));
	}

	@Test
	public void nioBackupServerStartsAndStopEndsIt() throws Exception {
		int http = TestServers.freePort(), tcp = TestServers.freePort();
		launch(MQServerNotJDKButNIOTCPHttpServerBackUp.class, "-listen_port", "" + http, "-tcp_port", "" + tcp,
				"-datapath", tmp.newFolder().getPath());
		TestServers.awaitPort(http);
		TestServers.awaitPort(tcp);
		// A message put through the NIO TCP listener is read through the NIO HTTP listener, so
		// both share one cache.
		NioTcpMQClient nio = new NioTcpMQClient("127.0.0.1", tcp);
		nio.init();
		assertEquals("HTTPSQS_PUT_OK", nio.put("n", "v"));
		nio.close();
		HttpMQClient client = new HttpMQClient("127.0.0.1", http);
		assertEquals("v", client.get("n"));
		assertStopEndsTheProcess(client);
	}

	/** These two mains listen on the fixed port 1219, so they run only where it is free. */
	@Test
	public void standaloneTcpMainsServeTheirClients() throws Exception {
		// Binding 1219 and releasing it probes the port; if the bind fails, assumeNoException
		// skips the test instead of failing it.
		try (ServerSocket probe = new ServerSocket(1219)) {
		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
		launch(TcpServer.class);
		TestServers.awaitPort(1219);
		TcpClient tcpClient = new TcpClient("127.0.0.1", 1219, false, "");
		assertEquals("HTTPSQS_PUT_OK", tcpClient.put("s", "tcp"));
		assertEquals("tcp", tcpClient.get("s"));
		tcpClient.close();
		// The first process is killed before the second is launched, so 1219 is free again; @After
		// ends the second one.
		process.destroyForcibly().waitFor();

		launch(NioTCPServerHandler.class);
		TestServers.awaitPort(1219);
		NioTcpMQClient nio = new NioTcpMQClient();
		nio.init();
		assertEquals("HTTPSQS_PUT_OK", nio.put("s", "nio"));
		assertEquals("nio", nio.get("s"));
		nio.close();
	}
}
