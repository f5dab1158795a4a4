/*
 * Runs MQServerNotJDKButNIOTCPHttpServerBackUp through TestServers and drives it over both ports.
 * HttpMQClient talks to the HTTP port and NioTcpMQClient to the TCP port, writing and reading the
 * same queues, so each protocol must see the other's changes. Further tests count the process's
 * open file descriptors across client init/close cycles, and check password auth on both ports.
 */
package com.calriza.depricated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calriza.TestServers;
import com.calriza.client.HttpMQClient;
import com.calriza.httpmq.http.HttpRequest;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The NIO backup server through HttpMQClient on its HTTP port and NioTcpMQClient on its TCP port. */
public class NioBackupServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void servesTheCommandsOverNioHttpAndTcp() throws Exception {
		TestServers s = TestServers.start(new MQServerNotJDKButNIOTCPHttpServerBackUp(), tmp.newFolder(), "");
		HttpMQClient http = s.http();
		NioTcpMQClient nio = new NioTcpMQClient("127.0.0.1", s.tcpPort);
		nio.init();
		try {
			assertEquals("HTTPSQS_PUT_OK", http.put("q", "中文 abc"));
			assertEquals("HTTPSQS_PUT_OK", nio.put("q", "second"));
			assertEquals("中文 abc", http.get("q", "utf-8"));
			assertEquals("second", nio.get("q"));
			// view reads by position, not by consuming: position 1 still yields the first message
			// after both gets.
			assertEquals("中文 abc", nio.view("q", 1, "utf-8"));
			assertEquals("HTTPSQS_MAXQUEUE_OK", nio.maxqueue("q", 88888));
			// Two puts and two gets leave putpos and getpos both at 2 and unread at 0. maxinum
			// shows the 88888 just set over TCP.
			assertEquals("{\"queue\": { \"name\": \"q\",\"maxinum\": \"88888\",\"putpos\": \"2\",\"getpos\": \"2\",\"unread\": \"0\"}}",
					http.status_json("q"));
			assertTrue(http.listQueue().contains(",name=q,maxqueue=88888,"));
			assertEquals("HTTPSQS_SYNCTIME_OK", nio.synctime());
			assertEquals("HTTPSQS_RESET_OK", http.reset("q"));
			assertEquals("HTTPSQS_CLEAN_DB_OK", nio.cleandb());
			assertEquals("HTTPSQS_NOT_EXIST", http.status_json("q"));
			assertEquals("HTTPSQS_NOT_EXIST", nio.status_json("q"));
			assertEquals("获取的参数name=abc\r\n请求的url是:/myservlet", HttpRequest.sendGet(s.url() + "myservlet", "name=abc"));
			assertEquals("HTTPSQS_PUT_OK", HttpRequest.sendPost(s.url(), "name=p&opt=put&data=posted"));
			assertEquals("posted", http.get("p"));

			// A 3000-character value over TCP must come back with its full length.
			String big = "x".repeat(3000);
			assertEquals("HTTPSQS_PUT_OK", nio.put("big", big));
			assertEquals(big.length(), nio.get("big").length());
			http.put("one", "a");
			nio.maxqueue("one", 1);
			// With maxqueue 1 and "a" already stored, further puts are refused with PUT_END on
			// both ports. An empty value is refused with ERROR. The later get of "a" shows the
			// refused puts changed nothing.
			assertEquals("HTTPSQS_PUT_END", http.put("one", "b"));
			assertEquals("HTTPSQS_PUT_END", nio.put("one", "b"));
			assertEquals("HTTPSQS_ERROR", http.put("none", ""));
			assertEquals("HTTPSQS_ERROR", nio.put("none", ""));
			assertEquals("a", nio.get("one"));

			assertTrue(TestServers.serverClosesAfterTheClient(s.tcpPort, "opt=info"));
			// SO_LINGER 0 makes each close send a reset mid-request. After 30 such aborts and a
			// pause, the server must still answer info.
			for (int i = 0; i < 30; i++) {
				try (Socket reset = new Socket("127.0.0.1", s.tcpPort)) {
					reset.setSoLinger(true, 0);
					reset.getOutputStream().write("opt=listqueue".getBytes());
				}
			}
			Thread.sleep(500);
			assertTrue(nio.info().startsWith("heap used="));
		} finally {
			nio.close();
			s.stop();
		}
	}

	@Test
	public void aClosedClientKeepsNoSelector() throws Exception {
		TestServers s = TestServers.start(new MQServerNotJDKButNIOTCPHttpServerBackUp(), tmp.newFolder(), "");
		try {
			// Reads the count of entries in /proc/self/fd, so this test relies on Linux.
			long before = Files.list(Paths.get("/proc/self/fd")).count();
			for (int i = 0; i < 20; i++) {
				NioTcpMQClient nio = new NioTcpMQClient("127.0.0.1", s.tcpPort);
				nio.init();
				nio.close();
			}
			Thread.sleep(500);
			// A growth under 20 after 20 init/close cycles means not every client left a
			// descriptor open.
			assertTrue(Files.list(Paths.get("/proc/self/fd")).count() - before < 20);
		} finally {
			s.stop();
		}
	}

	@Test
	public void checksAuthOnBothPorts() throws Exception {
		TestServers s = TestServers.start(new MQServerNotJDKButNIOTCPHttpServerBackUp(), tmp.newFolder(), "secret");
		NioTcpMQClient wrong = new NioTcpMQClient("127.0.0.1", s.tcpPort, true, "wrong");
		NioTcpMQClient right = new NioTcpMQClient("127.0.0.1", s.tcpPort, true, "secret");
		wrong.init();
		right.init();
		try {
			// With the server password set, the two-argument client is rejected, while the one
			// built with true and "secret" succeeds. The TCP client with the wrong password is
			// refused too.
			assertEquals("HTTPSQS_AUTH_FAILED", s.http().put("a", "x"));
			assertEquals("HTTPSQS_PUT_OK", new HttpMQClient("127.0.0.1", s.httpPort, true, "secret").put("a", "x"));
			assertEquals("HTTPSQS_AUTH_FAILED", wrong.get("a"));
			assertEquals("x", right.get("a"));
		} finally {
			wrong.close();
			right.close();
			s.stop();
		}
	}
}
