/*
 * Serves one selector event for an NIO HTTP front end to a store of named message queues. run
 * accepts new connections and registers them for read and write. When a channel is ready, run
 * wraps it in a request and a response and hands the URL to an annotated servlet if WebApp maps
 * one. Otherwise it copies the query parameters into a CmdHolder and, while holding the cache's
 * monitor, dispatches on opt to an action method. Each action reads HttpMQBean state from the
 * shared cache and writes it back to LevelInnerDB under "queue-<name>", with message bodies under
 * "<name>-<slot>". The reply string is pushed to the client with the status in CODE, and then both
 * wrappers are closed.
 */
package com.calriza.tcpHttpServer;

import com.google.common.base.Strings;
import com.calriza.depricated.MQServerNotJDKButNIOTCPHttpServerBackUp;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.util.MBeanInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentMap;

public class HttpHandler implements Runnable {
	/**
	 * Capacity of the ByteBuffer attached to each accepted channel when it is registered.
	 */
	private int bufferSize = 1024;
	private SelectionKey key;
	/**
	 * HTTP status passed to pushToClient; it starts at 200 and becomes 500 once handling throws.
	 */
	private int CODE = 200;
	private MQServerNotJDKButNIOTCPHttpServerBackUp mqs = null;
	private LevelInnerDB db = null;
	/**
	 * Queue state keyed by queue name, plus a "queue-count" entry whose mqcount holds the number
	 * of queues; run also locks on this map to serialise commands.
	 */
	private ConcurrentMap<String, HttpMQBean> cache = null;
	private int http_timeout;
	/**
	 * Replaced by a new CmdHolder on every call to makeActionByParams.
	 */
	private CmdHolder holder = null;

	/**
	 * With only a key, mqs, db and cache stay null, so a request that reaches the command path
	 * fails at synchronized (cache) and is answered with status 500.
	 */
	public HttpHandler(SelectionKey key) {
		this.key = key;
	}

	public HttpHandler(MQServerNotJDKButNIOTCPHttpServerBackUp mqs_, LevelInnerDB db_,
			ConcurrentMap<String, HttpMQBean> cache_, int http_timeout_, SelectionKey key) {
		mqs = mqs_;
		db = db_;
		cache = cache_;
		http_timeout = http_timeout_;/* useless parameter */
		this.key = key;
	}

	/**
	 * The key must belong to a ServerSocketChannel, or the cast throws. The accepted channel is
	 * made non-blocking, as selector registration requires, and registered for both read and write
	 * so that run's second branch fires on its key.
	 */
	public void handleAccept() throws IOException {
		SocketChannel clientChannel = ((ServerSocketChannel) key.channel()).accept();
		clientChannel.configureBlocking(false);
		clientChannel.register(key.selector(), SelectionKey.OP_READ | SelectionKey.OP_WRITE,
				ByteBuffer.allocate(bufferSize));
	}

	@Override
	public void run() {
		if (key.isAcceptable()) {
			try {
				handleAccept();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Both ready bits are needed because accepted channels are registered for read and write
		// together; a channel that is ready only to read is skipped on this pass.
		if (key.isReadable() && key.isWritable() ) {
			try {
				HttpServletRequest req = new HttpServletRequest(key);
				HttpServletResponse rep = new HttpServletResponse(key);
				try {
					// A URL that WebApp maps to an annotated servlet is served by that servlet;
					// any other URL is treated as a queue command.
					HttpServlet servlet = WebApp.getServlet(req.getUrl());
					if (servlet != null) {
						servlet.service(req, rep);
					} else {
						String res="HTTPSQS_ERROR";		
						// one command at a time: the queues are shared with the TCP loop
						synchronized (cache) {
							res = makeActionByParams(req);
						}
						rep.println(res);		
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from the servlet or the command path becomes a 500 reply whose
					// body is the stack trace.
					CODE = 500;
					StringWriter sw =new StringWriter();
					PrintWriter pw = new PrintWriter(sw, true);  
					e.printStackTrace(pw);
					pw.flush();    
					sw.flush();
					rep.println(sw.toString());
				}
				try {
					// The finally block closes both wrappers even when sending fails; an
					// IOException from either is only printed.
					rep.pushToClient(CODE);
				} finally {
					req.close();
					rep.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}



	/**
	 * Absent or empty parameters leave the matching holder field null. After the auth check, the
	 * switch picks the action. Example: ?name=q1&opt=put&data=hi runs doPutAction with name q1 and
	 * data hi. An unrecognised opt matches no case, and "stop" assigns nothing, so both return the
	 * initial HTTPSQS_ERROR.
	 */
	private String makeActionByParams(HttpServletRequest req) {
		String res = "HTTPSQS_ERROR";
		holder = new CmdHolder();
		String tname = req.getParameter("name");
		if (!Strings.isNullOrEmpty(tname)) {
			holder.name = tname;
		}

		String topt = req.getParameter("opt");
		if (!Strings.isNullOrEmpty(topt)) {
			holder.opt = topt;
		}

		String tdata = req.getParameter("data");
		if (!Strings.isNullOrEmpty(tdata)) {
			holder.data = tdata;
		}

		String tauth = req.getParameter("auth");
		if (!Strings.isNullOrEmpty(tauth)) {
			holder.auth = tauth;
		}

		String tpos = req.getParameter("pos");
		if (!Strings.isNullOrEmpty(tpos)) {
			holder.pos = tpos;
		}

		String tnum = req.getParameter("num");
		if (!Strings.isNullOrEmpty(tnum)) {
			holder.num = tnum;
		}

		String tcharset = req.getParameter("charset");
		if (!Strings.isNullOrEmpty(tcharset)) {
			holder.charset = tcharset;
		}

		// In auth mode, the configured value must equal the auth parameter exactly; a missing
		// parameter leaves holder.auth null, so equals fails.
		if (this.mqs.isAuthMode() && !this.mqs.getAuth().equals(holder.auth)) {
			return "HTTPSQS_AUTH_FAILED";
		}

		if (Strings.isNullOrEmpty(holder.opt)){
			return "HTTPSQS_ERROR";
		}

		switch (holder.opt) {
		case "get":
			res = doGetAction(holder);
			break;
		case "put":
			res = doPutAction(holder);
			break;
		case "maxqueue":
			res = doMaxQueueAction(holder);
			break;
		case "view":
			res = doViewAction(holder);
			break;
		case "status":
			res = doStatusAction(holder);
			break;
		case "status_json":
			res = doStatusJSONAction(holder);
			break;
		case "status_xml":
			res = doStatusXMLAction(holder);
			break;
		case "listqueue":
			res = doListQueueAction(holder);
			break;
		case "reset":
			res = doResetAction(holder);
			break;
		case "cleandb":
			res = doCleanDBAction(holder);
			break;
		case "stop":
			doStopAction(holder);
			break;
		case "synctime":
			res = doSyncTimeAction(holder);
			break;
		case "info":
			res = doInfoAction(holder);
		}

		return res;
	}

	

	/**
	 * The JSON text is built by hand. Only the name needs escaping, because the other fields are
	 * numeric, yet every value is written as a JSON string. An unknown queue gives
	 * HTTPSQS_NOT_EXIST.
	 */
	private String doStatusJSONAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("{\"queue\": { \"name\": \"");
			sb.append(escapeJson(mq.name) + "\",");
			sb.append("\"maxinum\": \"" + mq.maxqueue + "\",");
			sb.append("\"putpos\": \"" + mq.putlap + "\",");
			sb.append("\"getpos\": \"" + mq.getlap + "\",");
			sb.append("\"unread\": \"" + mq.unread + "\"" + "}}");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * Writes the same fields as the JSON status, as XML elements; the name is escaped and the
	 * numeric fields are appended as they are.
	 */
	private String doStatusXMLAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<queue>");
			sb.append("<name>");
			sb.append(escapeXml(mq.name));
			sb.append("</name>");
			sb.append("<maxinum>");
			sb.append(mq.maxqueue);
			sb.append("</maxinum>");
			sb.append("<putpos>");
			sb.append(mq.putlap);
			sb.append("</putpos>");
			sb.append("<getpos>");
			sb.append(mq.getlap);
			sb.append("</getpos>");
			sb.append("<unread>");
			sb.append(mq.unread);
			sb.append("</unread>");
			sb.append("</queue>");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * Quote and backslash are prefixed with a backslash, and every character below 0x20 becomes
	 * backslash-u followed by four lowercase hex digits, so a tab (0x09) becomes backslash-u0009.
	 * A null input becomes the text "null" through String.valueOf.
	 */
	private static String escapeJson(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Replaces the five XML special characters with their predefined entities, so a<b becomes
	 * a&lt;b; control characters pass through unchanged.
	 */
	private static String escapeXml(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Any exception thrown by stop is only printed.
	 */
	private void doStopAction(CmdHolder holder) {
		try {
			this.mqs.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cache is touched only after the store reports a successful wipe: it is emptied and
	 * seeded with a queue-count bean of zero, the persisted count is set to "0", and then load
	 * refills the cache from the store.
	 */
	private String doCleanDBAction(CmdHolder holder) {
		try {
			if (!this.db.cleanAllDBInfo()) {
				return "HTTPSQS_CLEAN_DB_ERROR";
			}
			HttpMQBean m = new HttpMQBean();
			m.setMqcount(0);
			this.cache.clear();
			this.cache.put("queue-count ", m);
			this.db.put("queue-count","0");
			System.out.println("DB clean ok and reload cache....");
			this.db.load(this.cache);
			return "HTTPSQS_CLEAN_DB_OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_CLEAN_DB_ERROR";
	}

	/**
	 * Reads slot pos without moving getpos or unread, and pos must lie in 1..maxqueue. An empty
	 * slot beyond putlap reports HTTPSQS_GET_OUT_OF_DATA, while an empty slot at or below putlap
	 * is returned as it is. Example: with maxqueue 10, putlap 3 and pos 5 holding nothing, the
	 * reply is HTTPSQS_GET_OUT_OF_DATA. A non-numeric pos ends in HTTPSQS_VIEWE_ERROR.
	 */
	private String doViewAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_VIEWE_ERROR";
			}
			if (Strings.isNullOrEmpty(holder.pos)) {
				return "HTTPSQS_VIEWE_ERROR";
			}
			int pos = Integer.parseInt(holder.pos);
			if (pos > mq.getMaxqueue() || pos < 1) {
				return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
			}
			String v = this.db.get(mq.name + "-" + holder.pos);
			if (Strings.isNullOrEmpty(v) && pos > mq.putlap) {
				return "HTTPSQS_GET_OUT_OF_DATA";
			}
			if (!Strings.isNullOrEmpty(holder.charset)) {
				// The stored text is URL-decoded with the given charset; an unsupported charset
				// name ends in HTTPSQS_VIEWE_ERROR.
				v = URLDecoder.decode(v, holder.charset);
			}
			return v;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_VIEWE_ERROR";
	}

	private String doSyncTimeAction(CmdHolder holder) {
		// No exception is caught here, so a failure in syncQueues reaches run's 500 handler.
		return db.syncQueues(cache) ? "HTTPSQS_SYNCTIME_OK" : "HTTPSQS_SYNCTIME_CANCEL";
	}

	/**
	 * Plain-text report with CRLF line endings; unlike the JSON and XML forms, the name is not
	 * escaped.
	 */
	private String doStatusAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Name:" + mq.name + "\r\n");
			sb.append("Maximum number of queues:" + mq.maxqueue + "\r\n");
			sb.append("Put position of queue (1st lap):" + mq.putlap + "\r\n");
			sb.append("Get position of queue (1st lap):" + mq.getlap + "\r\n");
			sb.append("Number of unread queue:" + mq.unread + "\r\n");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * Zeroes every position and the unread count, sets maxqueue to 1000000 and persists the
	 * result; stored message slots are not removed here.
	 */
	private String doResetAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_RESET_ERROR";
			}
			mq.putpos = 0;
			mq.putlap = 0;
			mq.getpos = 0;
			mq.getlap = 0;
			mq.unread = 0;
			mq.maxqueue = 1000000;

			this.db.put("queue-" + mq.name, mq.toString());
			this.cache.put(mq.name, mq);
			return "HTTPSQS_RESET_OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_RESET_ERROR";
	}

	

	/**
	 * Sets maxqueue to num, but refuses to shrink it below putlap. Example: with maxqueue 100 and
	 * putlap 40, num 30 gives CANCEL, while num 50 or 500 is stored. num is parsed before the
	 * existence check, so a missing or non-numeric num yields HTTPSQS_ERROR even for an unknown
	 * queue.
	 */
	private String doMaxQueueAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			int newQueueLen = Integer.parseInt(holder.num);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			if (newQueueLen < mq.maxqueue) {
				if (newQueueLen < mq.putlap) {
					return "HTTPSQS_MAXQUEUE_CANCEL";
				} else {
					 mq.maxqueue = newQueueLen;
					 this.db.put("queue-"+ mq.name, mq.toString());
					 this.cache.put(mq.name, mq);					 
					return "HTTPSQS_MAXQUEUE_OK";
				}
			} else {
				mq.maxqueue = newQueueLen;
				this.db.put("queue-"+ mq.name, mq.toString());
				this.cache.put(mq.name, mq);				
				return "HTTPSQS_MAXQUEUE_OK";
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * Reads "queue-1" through "queue-N", where N is the cached count. As doPutAction writes them,
	 * each entry holds "queue-<name>", and looking that key up returns the queue's serialised
	 * state.
	 */
	private String doListQueueAction(CmdHolder holder) {
		try {
			HttpMQBean mqcount = this.cache.get("queue-count");
			if (mqcount == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			int numOfMq = mqcount.getMqcount();
			StringBuffer sb = new StringBuffer();
			sb.append("HTTP Message Queue Java v2.2\r\n");
			sb.append("\r\n");
			sb.append("-------------------------------------\r\n");
			sb.append("\r\n");
			sb.append("Queue Number:" + numOfMq + "\r\n");
			for (int i = 1; i <= numOfMq; i++) {
				String temp_qname =  this.db.get("queue-"+i);
				
				sb.append("Queue Name:[" + temp_qname + "]----" + ">[" +  this.db.get(temp_qname) + "]\r\n");
				
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	private String doInfoAction(CmdHolder holder) {
		try {
			return MBeanInfo.print();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_ERROR";
	}

	/**
	 * With pos, this is a random-access read that changes no state. Without pos, it consumes the
	 * next message: getpos and getlap advance, wrapping to slot 1 after maxqueue, unread drops by
	 * one, and the state is persisted. Example: with maxqueue 3, getpos 3 and unread 1, the
	 * counters reset to 0 and then become 1, and slot <name>-1 is read.
	 */
	private String doGetAction(CmdHolder holder) {
		try {
			HttpMQBean mq = this.cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}

			if (!Strings.isNullOrEmpty(holder.pos)) {
				// A pos above maxqueue is reported here; a pos below 1 is caught by the next check
				// and gets HTTPSQS_GET_OUT_OF_DATA.
				if (Integer.parseInt(holder.pos) > mq.getMaxqueue()) {
					return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
				} else {
					int pos = Integer.parseInt(holder.pos);
					if (pos > mq.getMaxqueue() || pos < 1) {
						return "HTTPSQS_GET_OUT_OF_DATA";
					}
					String v = this.db.get(mq.name + "-" + holder.pos);
					if (!Strings.isNullOrEmpty(holder.charset)) {
						return URLDecoder.decode(v, holder.charset);
					}
					return v;
				}
			} else {
				if (mq.getUnread() == 0) {
					return "HTTPSQS_GET_END";
				} else {
					// 到达最大值时，与 put 一样从头开始取
					if (mq.getGetpos() == mq.getMaxqueue()) {
						mq.getlap = 0;
						mq.getpos = 0;
					}
					// The counters advance before the read, so getpos names the slot just
					// consumed.
					mq.getlap++;
					mq.getpos++;
					mq.unread--;
					String v = this.db.get(mq.name + "-" + mq.getpos);
					if (!Strings.isNullOrEmpty(holder.charset)) {
						v = URLDecoder.decode(v, holder.charset);
					}
					// Persists the moved read position and the reduced unread count under
					// "queue-<name>".
					this.db.put("queue-" + mq.name, mq.toString());
					this.cache.put(mq.name, mq);
					return v;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "HTTPSQS_GET_ERROR";
	}

	/**
	 * Appends data to the named queue and creates the queue on its first put. An existing queue
	 * writes to slot putlap+1 and wraps to slot 1 once putlap reaches maxqueue. Example: with
	 * maxqueue 3, putlap 3 and unread 2, the data goes to <name>-1, putlap becomes 1 and unread
	 * becomes 3.
	 */
	private String doPutAction(CmdHolder holder) {
		try {
			if (Strings.isNullOrEmpty(holder.data)) {
				return "HTTPSQS_ERROR";
			}
			HttpMQBean mq = this.cache.get(holder.name);

			if (mq == null) {
				// A new queue takes the next count N, is recorded under "queue-N", and starts with
				// its message in slot 1, putlap 1 and unread 1. Without a cached queue-count
				// entry, the NullPointerException is caught and HTTPSQS_PUT_ERROR is returned.
				HttpMQBean mcount = this.cache.get("queue-count");
				int newQueueCount = mcount.getMqcount() + 1;
				this.db.put("queue-count", newQueueCount + "");
				mcount.setMqcount(newQueueCount);
				mq = new HttpMQBean();
				mq.name = holder.name;
				mq.putpos = 1;
				mq.putlap = 1;
				mq.getpos = 0;
				mq.getlap = 0;
				mq.unread = 1;
				mq.mqcount = newQueueCount;
				this.db.put(mq.name + "-" + mq.putpos, holder.data);
				
				this.db.put("queue-" + newQueueCount, "queue-" + mq.name);
				this.db.put("queue-" + mq.name, mq.toString());
				this.cache.put(mq.name, mq);
				System.out.println(
						"HttpMQ Queue Server create a new queue " + mq.name + ", currently, it has " + mq.mqcount + " queue(s)");
				return "HTTPSQS_PUT_OK";
			}

			// every slot holds an unread message: refuse rather than overwrite the oldest
			if (mq.getUnread() >= mq.getMaxqueue()) {
				return "HTTPSQS_PUT_END";
			}

			if (mq.getPutlap() == mq.getMaxqueue()) {
				mq.putlap = 0;
				mq.putpos = 0;
				this.db.put(mq.name + "-" + (mq.putlap + 1), holder.data);
				mq.putlap++;
				mq.putpos++;
				mq.unread++;
				this.db.put("queue-" + mq.name, mq.toString());
				this.cache.put(mq.name, mq);
				return "HTTPSQS_PUT_OK";
			} else {
				this.db.put(mq.name + "-" + (mq.putlap + 1), holder.data);
				mq.putlap++;
				mq.putpos++;
				mq.unread++;
				this.db.put("queue-" + mq.name, mq.toString());
				this.cache.put(mq.name, mq);
				return "HTTPSQS_PUT_OK";
			}

		} catch (Exception e) {
			e.printStackTrace();			
		}
		return "HTTPSQS_PUT_ERROR";
	}

	/**
	 * Raw parameters of one command; pos and num stay strings until the actions that use them
	 * parse them.
	 */
	class CmdHolder {
		public String name = null;
		public String opt = null;
		public String pos = null;
		public String num = null;
		public String auth = null;
		public String data = null;
		public String charset = null;
	}
}
