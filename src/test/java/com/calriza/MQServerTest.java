/*
 * Starts one embedded server in a temporary folder for the whole class and drives the queue
 * commands through an HttpMQClient and a TcpClient against it. All tests share the server and its
 * store, so each test uses queue names no other test uses. Several tests mix the two protocols on
 * one queue to show they share the same queues.
 */
package com.calriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calriza.client.HttpMQClient;
import com.calriza.client.TcpClient;
import com.calriza.httpmq.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The queue commands through the real clients against one embedded MQServer. */
public class MQServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestServers s;
	private static HttpMQClient http;
	private static TcpClient tcp;

	@BeforeClass
	public static void start() throws Exception {
		s = TestServers.start(tmp.newFolder());
		http = s.http();
		tcp = s.tcp();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The TCP client is closed before the server stops.
		tcp.close();
		s.stop();
	}

	@Test
	public void putAndGetAreFifoOverHttpAndTcp() {
		// Puts over HTTP and TCP land in one queue, and gets over either protocol return them in
		// put order; a get on an emptied queue answers HTTPSQS_GET_END.
		assertEquals("HTTPSQS_PUT_OK", http.put("fifo", "中文 abc"));
		assertEquals("HTTPSQS_PUT_OK", tcp.put("fifo", "second"));
		assertEquals("中文 abc", http.get("fifo", "utf-8"));
		assertEquals("second", tcp.get("fifo", "utf-8"));
		assertEquals("HTTPSQS_GET_END", http.get("fifo"));
		assertEquals("HTTPSQS_PUT_OK", tcp.put("fifo", "中文 abc"));
		assertEquals("中文 abc", tcp.get("fifo", "utf-8"));
		assertEquals("HTTPSQS_GET_END", tcp.get("fifo"));
		// GBK text asked for as GBK comes in the charset that the answer declares
		HttpRequest.sendGet(s.url(), "name=gbk&opt=put&data=%D6%D0%CE%C4");
		assertEquals("中文", HttpRequest.sendGet(s.url(), "name=gbk&opt=get&charset=gbk"));
	}

	@Test
	public void aFullQueueRefusesPutsUntilAGet() {
		for (String v : new String[] { "a", "b", "c" }) {
			http.put("full", v);
		}
		// Three messages and a maximum of 3 make the queue full, so put d is refused on both
		// protocols. Getting a frees one slot, d then fits, and e is refused again; b, c and d
		// follow in order.
		http.maxqueue("full", 3);
		assertEquals("HTTPSQS_PUT_END", http.put("full", "d"));
		assertEquals("HTTPSQS_PUT_END", tcp.put("full", "d"));
		assertEquals("a", tcp.get("full"));
		assertEquals("HTTPSQS_PUT_OK", tcp.put("full", "d"));
		assertEquals("HTTPSQS_PUT_END", http.put("full", "e"));
		assertEquals("b", http.get("full"));
		assertEquals("c", http.get("full"));
		assertEquals("d", http.get("full"));
		assertEquals("HTTPSQS_GET_END", http.get("full"));
	}

	@Test
	public void concurrentPutsToOneQueueLoseNothing() throws Exception {
		List<Thread> clients = new ArrayList<Thread>();
		// Four threads each put 250 values named id-i. Even ids use a TcpClient of their own, and
		// odd ids share the static HTTP client.
		for (int t = 0; t < 4; t++) {
			final int id = t;
			clients.add(new Thread(() -> {
				TcpClient c = id % 2 == 0 ? s.tcp() : null;
				for (int i = 0; i < 250; i++) {
					if (c != null) {
						c.put("together", id + "-" + i);
					} else {
						http.put("together", id + "-" + i);
					}
				}
				if (c != null) {
					c.close();
				}
			}));
		}
		for (Thread c : clients) {
			c.start();
		}
		for (Thread c : clients) {
			c.join();
		}
		Set<String> got = new HashSet<String>();
		for (String v = tcp.get("together"); !"HTTPSQS_GET_END".equals(v); v = tcp.get("together")) {
			got.add(v);
		}
		// 4 × 250 = 1000 distinct values, so a set of size 1000 shows every put arrived.
		assertEquals(1000, got.size());
	}

	@Test
	public void tcpServerClosesTheConnectionAfterTheClient() throws Exception {
		assertTrue(TestServers.serverClosesAfterTheClient(s.tcpPort, "opt=info\n"));
	}

	@Test
	public void tcpClientReportsAnUnreachableServer() throws Exception {
		// Nothing listens on the port freePort returns, so both TcpClient constructors must throw
		// IllegalStateException.
		int closed = TestServers.freePort();
		assertThrows(IllegalStateException.class, () -> new TcpClient("127.0.0.1", closed));
		assertThrows(IllegalStateException.class, () -> new TcpClient("127.0.0.1", closed, false, ""));
	}

	@Test
	public void getAndViewByPosition() {
		http.put("pos", "one");
		http.put("pos", "two");
		// Positions count from 1. Position 0 is out of data, and 1000001 is past the default
		// maximum of 1000000 that the status test shows.
		assertEquals("two", HttpRequest.sendGet(s.url(), "name=pos&opt=get&pos=2"));
		assertEquals("HTTPSQS_GET_OUT_OF_DATA", HttpRequest.sendGet(s.url(), "name=pos&opt=get&pos=0"));
		assertEquals("HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH", HttpRequest.sendGet(s.url(), "name=pos&opt=get&pos=1000001"));
		assertEquals("one", http.view("pos", 1, "utf-8"));
		assertEquals("two", tcp.view("pos", 2));
		assertEquals("HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH", http.view("pos", 0));
		assertEquals("HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH", tcp.view("pos", 1000001));
		// Viewing position 3 of a two-message queue is out of data, and viewing a queue that was
		// never created gives a view error.
		assertEquals("HTTPSQS_GET_OUT_OF_DATA", http.view("pos", 3));
		assertEquals("HTTPSQS_VIEWE_ERROR", http.view("never", 1));
	}

	@Test
	public void statusInThreeFormats() {
		http.put("st", "a");
		http.put("st", "b");
		http.get("st");
		// Two puts and one get leave putpos 2, getpos 1 and one unread message, the same in text,
		// JSON and XML.
		assertTrue(http.status("st").contains("Queue Name:st\r\nMaximum number of queues:1000000\r\n"
				+ "Put position of queue (1st lap):2\r\nGet position of queue (1st lap):1\r\nNumber of unread queue:1"));
		assertEquals("{\"queue\": { \"name\": \"st\",\"maxinum\": \"1000000\",\"putpos\": \"2\",\"getpos\": \"1\",\"unread\": \"1\"}}",
				tcp.status_json("st"));
		assertTrue(http.status_xml("st").endsWith("<queue><name>st</name><maxinum>1000000</maxinum><putpos>2</putpos>"
				+ "<getpos>1</getpos><unread>1</unread></queue>"));
		assertEquals("HTTPSQS_NOT_EXIST", http.status("never"));
		assertEquals("HTTPSQS_NOT_EXIST", tcp.status_json("never"));
		assertEquals("HTTPSQS_NOT_EXIST", http.status_xml("never"));
	}

	@Test
	public void listQueueShowsEveryQueue() {
		http.put("listA", "x");
		tcp.put("listB", "y");
		String list = http.listQueue();
		assertTrue(list, list.contains("[mqcount="));
		// One put on a fresh queue gives putpos 1 on lap 1, getpos 0 on lap 0, and one unread
		// message.
		assertTrue(list, list.contains(",name=listA,maxqueue=1000000,putpos=1,putlap=1,getpos=0,getlap=0,unread=1]"));
		assertTrue(list, list.contains(",name=listB,"));
		String xml = tcp.listQueueXML();
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><list><name> HTTP Message Queue Java v2.2</name><count> "));
		assertTrue(xml, xml.contains(",name=listA,") && xml.contains(",name=listB,"));
	}

	@Test
	public void maxqueueAndReset() {
		for (int i = 0; i < 3; i++) {
			http.put("mq", "v" + i);
		}
		// With 3 unread messages, a maximum of 2 is refused and 3 is accepted; maxqueue without a
		// number is an error.
		assertEquals("HTTPSQS_MAXQUEUE_CANCEL", http.maxqueue("mq", 2));
		assertEquals("HTTPSQS_MAXQUEUE_OK", tcp.maxqueue("mq", 3));
		assertTrue(http.status_json("mq").contains("\"maxinum\": \"3\""));
		assertEquals("HTTPSQS_MAXQUEUE_OK", http.maxqueue("mq", 50));
		assertEquals("HTTPSQS_ERROR", HttpRequest.sendGet(s.url(), "name=mq&opt=maxqueue"));
		assertEquals("HTTPSQS_NOT_EXIST", http.maxqueue("never", 5));
		// reset puts both positions back to 0 and the maximum back to 1000000, and the queue then
		// reads as empty.
		assertEquals("HTTPSQS_RESET_OK", tcp.reset("mq"));
		assertEquals("{\"queue\": { \"name\": \"mq\",\"maxinum\": \"1000000\",\"putpos\": \"0\",\"getpos\": \"0\",\"unread\": \"0\"}}",
				http.status_json("mq"));
		assertEquals("HTTPSQS_GET_END", http.get("mq"));
		assertEquals("HTTPSQS_RESET_ERROR", http.reset("never"));
	}

	@Test
	public void infoGivesTheMemoryOnOneLine() {
		assertTrue(http.info().matches("heap used=\\d+MB, committed=\\d+MB, max=.*; non-heap used=\\d+MB.*"));
		assertTrue(tcp.info().startsWith("heap used="));
		assertEquals("HTTPSQS_NOT_EXIST", tcp.status_json("never"));
	}

	@Test
	public void unknownOrMissingOptIsAnError() {
		assertEquals("HTTPSQS_ERROR", HttpRequest.sendGet(s.url(), "name=x"));
		assertEquals("HTTPSQS_ERROR", HttpRequest.sendGet(s.url(), "name=x&opt=nothing"));
		// A put with empty data is refused on both protocols.
		assertEquals("HTTPSQS_ERROR", http.put("x", ""));
		assertEquals("HTTPSQS_ERROR", tcp.put("x", ""));
		// Nothing listens on port 1, so info returns null here rather than throwing.
		assertNull(new HttpMQClient("127.0.0.1", 1).info());
	}
}
