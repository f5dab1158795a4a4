/*
 * Gives each test a fresh data folder and its own server, so stops, restarts and cleandb cannot
 * affect other tests. restart stops the server and starts a new one on the same folder, so
 * whatever the store kept carries over. The tests check auth, stop, the HTTP methods, persistence,
 * cleandb, synctime and queue wrap-around.
 */
package com.calriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calriza.client.HttpMQClient;
import com.calriza.client.TcpClient;
import com.calriza.httpmq.http.HttpRequest;
import com.calriza.httpmq.http.ServerStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Auth, stop, restart, cleandb, synctime and the queue wrap, each against a server of its own. */
public class ServerLifecycleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;
	private TestServers s;
	private HttpMQClient http;
	private TcpClient tcp;

	@Before
	public void start() throws Exception {
		data = tmp.newFolder();
		s = TestServers.start(data);
		http = s.http();
		tcp = s.tcp();
	}

	@After
	public void stop() throws Exception {
		tcp.close();
		// Some tests stop the server themselves, so @After only stops one that is still running.
		if (s.server.isRunning() == ServerStatus.RUNNING) {
			s.stop();
		}
	}

	/** The body of the answer to a request of the given method, or an exception after five seconds. */
	private static String send(String method, String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(5000);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Only the HTTP client is renewed; tcp still points at the first server, so tests use http
	 * after a restart.
	 */
	private void restart() throws Exception {
		s.stop();
		s = TestServers.start(data);
		http = s.http();
	}

	@Test
	public void authIsCheckedOnEveryCommandAndUpdateChangesThePassword() throws Exception {
		// A server of its own with password "secret", so the shared setup server stays without
		// auth.
		TestServers a = TestServers.start(new MQServer(), tmp.newFolder(), "secret");
		TcpClient tcpRight = new TcpClient("127.0.0.1", a.tcpPort, true, "secret");
		TcpClient tcpWrong = new TcpClient("127.0.0.1", a.tcpPort, true, "wrong");
		try {
			assertEquals("HTTPSQS_AUTH_FAILED", a.http().put("a", "x"));
			assertEquals("HTTPSQS_AUTH_FAILED", new HttpMQClient("127.0.0.1", a.httpPort, true, "wrong").put("a", "x"));
			assertEquals("HTTPSQS_PUT_OK", new HttpMQClient("127.0.0.1", a.httpPort, true, "secret").put("a", "x"));
			assertEquals("HTTPSQS_AUTH_FAILED", tcpWrong.get("a"));
			assertEquals("x", tcpRight.get("a"));

			// update's parameter 1 sets the password, so the TCP client still sending "secret" is
			// refused afterwards.
			assertEquals("update success!", HttpRequest.sendGet(a.url() + "update", "1=newpass"));
			assertEquals("HTTPSQS_AUTH_FAILED", tcpRight.put("a", "y"));
			assertEquals("HTTPSQS_PUT_OK", new HttpMQClient("127.0.0.1", a.httpPort, true, "newpass").put("a", "y"));

			// An empty password turns auth off, so a client without a password can put again.
			HttpRequest.sendGet(a.url() + "update", "1=");
			assertEquals("HTTPSQS_PUT_OK", a.http().put("a", "z"));
		} finally {
			tcpRight.close();
			tcpWrong.close();
			a.stop();
		}
	}

	@Test
	public void stopClosesTheServerAndTheStore() throws Exception {
		assertEquals("RUNNING", HttpRequest.sendGet(s.url() + "check", ""));
		assertEquals("RUNNING", HttpRequest.sendPost(s.url() + "check", "key=123&v=456"));
		// The stop command answers before the server closes, and after it neither protocol serves
		// puts or status.
		assertTrue(http.stop());
		s.stop();
		assertEquals(ServerStatus.STOP, s.server.isRunning());
		assertNull(http.status("a"));
		assertNotEquals("HTTPSQS_PUT_OK", tcp.put("a", "x"));
	}

	@Test
	public void everyMethodGetsItsAnswer() throws Exception {
		// Query parameters are honoured whatever the method. HEAD returns an empty body, and
		// update?2=0 sets http_timeout to 0; update with no parameter still succeeds.
		assertEquals("HTTPSQS_PUT_OK", send("POST", s.url() + "?name=m&opt=put&data=posted"));
		assertEquals("posted", send("PUT", s.url() + "?name=m&opt=get"));
		assertEquals("RUNNING", send("DELETE", s.url() + "check"));
		assertEquals("", send("HEAD", s.url() + "check"));
		assertEquals("update success!", send("POST", s.url() + "update?2=0"));
		assertEquals("update success!", send("GET", s.url() + "update"));
	}

	@Test
	public void messagesSurviveARestart() throws Exception {
		http.put("keep", "kept message");
		restart();
		assertEquals("kept message", http.get("keep", "utf-8"));
	}

	@Test
	public void cleandbEmptiesTheSharedQueuesAndTheStoreStaysUsable() throws Exception {
		http.put("gone", "a");
		// cleandb over either protocol removes queues for both. After a restart only queue x is
		// left, so the list shows one queue.
		assertEquals("HTTPSQS_CLEAN_DB_OK", http.cleandb());
		assertEquals("HTTPSQS_NOT_EXIST", http.status("gone"));
		assertEquals("HTTPSQS_NOT_EXIST", tcp.status_json("gone"));
		tcp.put("t", "b");
		assertEquals("HTTPSQS_CLEAN_DB_OK", tcp.cleandb());
		assertEquals("HTTPSQS_NOT_EXIST", http.status_json("t"));
		http.put("x", "survivor");
		restart();
		assertEquals("survivor", http.get("x"));
		assertTrue(http.listQueue().contains("Queue Number:1\r\n"));
	}

	@Test
	public void synctimeWritesTheQueuesAndKeepsTheConnectionsUsable() throws Exception {
		http.put("sync", "a");
		// synctime over either protocol leaves both connections usable, and the message put before
		// it is still read once.
		assertEquals("HTTPSQS_SYNCTIME_OK", http.synctime());
		assertEquals("HTTPSQS_SYNCTIME_OK", tcp.synctime());
		assertEquals("a", tcp.get("sync"));
		assertEquals("HTTPSQS_GET_END", http.get("sync"));
	}

	@Test
	public void getFollowsPutWhenTheQueueWraps() throws Exception {
		for (String v : new String[] { "a", "b", "c" }) {
			http.put("wrap", v);
			tcp.put("wrapTcp", v);
		}
		// With three messages and a maximum of 3, two gets free slots, d wraps into the start of
		// the queue, and gets still return c then d.
		http.maxqueue("wrap", 3);
		tcp.maxqueue("wrapTcp", 3);
		assertEquals("a", http.get("wrap"));
		assertEquals("b", http.get("wrap"));
		http.put("wrap", "d");
		assertEquals("c", http.get("wrap"));
		assertEquals("d", http.get("wrap"));
		assertEquals("HTTPSQS_GET_END", http.get("wrap"));

		tcp.get("wrapTcp");
		tcp.get("wrapTcp");
		tcp.put("wrapTcp", "d");
		assertEquals("c", tcp.get("wrapTcp"));
		assertEquals("d", tcp.get("wrapTcp"));
		// The TCP queue was drained the same way, so its unread count must no longer be 1.
		assertFalse(tcp.status_json("wrapTcp").contains("\"unread\": \"1\""));
	}
}
