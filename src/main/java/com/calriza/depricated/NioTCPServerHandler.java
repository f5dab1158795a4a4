package com.calriza.depricated;

import com.google.common.base.Strings;
import com.calriza.MQServer;
import com.calriza.httpmq.core.CmdHolder;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.util.MBeanInfo;
import com.calriza.tcpHttpServer.HttpHandler;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NioTCPServerHandler {

	/**
	 * Supplies the auth mode, the expected auth token and stop; it must be non-null before any
	 * command runs, because makeActionByParams calls isAuthMode on it for every command.
	 */
	private MQServer mqs = null;
	private LevelInnerDB db = null;
	/**
	 * Keyed by queue name, plus the special entry queue-count whose bean carries the number of
	 * queues; init also locks on it around each command.
	 */
	private ConcurrentMap<String, HttpMQBean> cache = null;
	private int http_timeout;
	/**
	 * Reassigned on every makeActionByParams call, so it holds only the most recent command.
	 */
	private CmdHolder holder = null;
	private String res = "";
	/**
	 * Port used by the no-argument constructor, which leaves mqs, db and cache null.
	 */
	private int tcpport = 1219;

	public NioTCPServerHandler() {// default
	}

	public NioTCPServerHandler(MQServer mqs_, LevelInnerDB db_, ConcurrentMap<String, HttpMQBean> cache_, int http_timeout_, int tcpport) {
		this.mqs = mqs_;
		this.db = db_;
		this.cache = cache_;
		this.http_timeout = http_timeout_;
		this.tcpport = tcpport;
	}

	/**
	 * Assigned fresh by monitorHttp and init; nothing is shared between the two loops.
	 */
	private Selector selector = null;
	private Charset charset = Charset.forName("UTF-8");

	/**
	 * Binds the same address and port as init, so a second loop in one process fails to bind.
	 * Thread.run executes the handler on the calling thread, so selected keys are handled one
	 * after another. The loop ends when select reports zero ready keys.
	 */
	public void monitorHttp() throws IOException {

		selector = Selector.open();
		ServerSocketChannel server = ServerSocketChannel.open();
		InetSocketAddress isa = new InetSocketAddress("127.0.0.1", tcpport);
		server.socket().bind(isa);
		server.configureBlocking(false);// 配置为非阻塞
		server.register(selector, SelectionKey.OP_ACCEPT);// 注册接入请求事件
		System.out.println("HttpMQ TCP thread start successfully, TCP listening on port :" + tcpport);
		System.out.println("-------------------------------------");

		while (selector.select() > 0) {
			// 遍历每个有可用IO操作Channel对应的SelectionKey
			// 使用 迭代器遍历 Selected set 中的key
			Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator();
			while (keyIter.hasNext()) {
				SelectionKey key = keyIter.next();
				HttpHandler handler = new HttpHandler((MQServerNotJDKButNIOTCPHttpServerBackUp) mqs, db, cache, http_timeout, key);
				new Thread(handler).run();
				keyIter.remove();
			}
		}
	}

	/**
	 * Blocks in the selector loop until select returns zero. Any exception, including a failed
	 * bind, is printed and the method then returns normally.
	 */
	public void init() throws IOException {
		try {
			selector = Selector.open();

			ServerSocketChannel server = ServerSocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress("127.0.0.1", tcpport);
			server.socket().bind(isa);
			server.configureBlocking(false);// 配置为非阻塞
			server.register(selector, SelectionKey.OP_ACCEPT);// 注册接入请求事件
			System.out.println("HttpMQ TCP thread start successfully, TCP listening on port :" + tcpport);
			System.out.println("-------------------------------------");

			while (selector.select() > 0) {
				// 遍历每个有可用IO操作Channel对应的SelectionKey
				Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator();
				while (keyIter.hasNext()) {
					final SelectionKey sk = keyIter.next();
					// The selector never clears its selected set itself, so a key left in it would
					// be reported again on the next select.
					keyIter.remove();// 删除正在处理的SelectionKey
					// 如果该SelectionKey对应的Channel中有新的连接请求
					if (sk.isAcceptable()) {
						SocketChannel sc = server.accept();
						sc.configureBlocking(false);
						sc.register(selector, SelectionKey.OP_READ);
						sk.interestOps(SelectionKey.OP_ACCEPT);
					}
					// 如果该SelectionKey对应的Channel中有客户发过来的数据
					if (sk.isReadable()) {
						// 获取该SelectionKey对应的Channel，该Channel中有客户发过来的数据
						SocketChannel sc = (SocketChannel) sk.channel();
						ByteBuffer buff = ByteBuffer.allocate(1024);
						String content = "";
						int read = 0;
						try {
							// Reads until no more bytes are ready (0) or the stream has ended
							// (-1). Everything buffered so far is treated as one whole command,
							// with no framing or trimming, so a trailing newline becomes part of
							// the last value.
							while ((read = sc.read(buff)) > 0) {
								buff.flip();
								content += charset.decode(buff);
								buff.clear();
							}

							if (!Strings.isNullOrEmpty(content)) {
								// The reply is stored in a field, so only the latest request's
								// result is held. One command at a time: the queues are shared
								// with the HTTP loop.
								synchronized (cache) {
									res = makeActionByParams(content);
								}
							}
							// A command that arrived together with end of stream is still executed
							// above, but its reply is never written, because the catch below
							// closes the channel.
							if (read < 0) {
								throw new EOFException("client closed the connection");
							}

							sk.interestOps(SelectionKey.OP_READ);
						} catch (IOException ex) {
							// On a read failure or end of stream the key is cancelled and the
							// channel closed, so the selector stops reporting it.
							sk.cancel();
							if (sk.channel() != null) {
								sk.channel().close();
							}
						}
						// Empty input gets no reply at all, not even an error string, and neither
						// does a client whose connection was just closed.
						if (content.length() > 0 && sk.isValid()) {
							// 将结果写回发来该请求的客户端Socket
							Channel targetchannel = sk.channel();
							if (targetchannel instanceof SocketChannel) {// 判断当前出来的key是不是socket链接
								SocketChannel dest = (SocketChannel) targetchannel;
								try {
									dest.write(charset.encode(res));
								} catch (IOException ex) {
									// the client is gone; the loop goes on serving the others
									sk.cancel();
									dest.close();
								}
							}
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("incomplete-switch")
	private String makeActionByParams(String uri) {
		String res = "HTTPSQS_ERROR";

		if (uri == null || "".equals(uri)) {
			return res;
		}

		final String uri_temp = uri.startsWith("/?") ? uri.substring(uri.indexOf("?") + 1) : uri;

		StringTokenizer st = new StringTokenizer(uri_temp, "&");
		holder = new CmdHolder();
		while (st.hasMoreElements()) {
			String ct = st.nextToken();

			if (ct.startsWith("name=")) {
				holder.name = ct.substring(ct.indexOf("=") + 1);
			} else if (ct.startsWith("opt=")) {
				holder.opt = ct.substring(ct.indexOf("=") + 1);
			} else if (ct.startsWith("data=")) {
				holder.data = ct.substring(ct.indexOf("=") + 1);
			} else if (ct.startsWith("auth=")) {
				holder.auth = ct.substring(ct.indexOf("=") + 1);
			} else if (ct.startsWith("pos=")) {
				holder.pos = ct.substring(ct.indexOf("=") + 1);
			} else if (ct.startsWith("num=")) {
				holder.num = ct.substring(ct.indexOf("=") + 1);
			} else if (ct.startsWith("charset=")) {
				holder.charset = ct.substring(ct.indexOf("=") + 1);
			}

		}

		// if auth mode on , user need authticate first.
		if (mqs.isAuthMode() && !mqs.getAuth().equals(holder.auth)) {
			return "HTTPSQS_AUTH_FAILED";
		}

		if (Strings.isNullOrEmpty(holder.opt)) {
			return "HTTPSQS_ERROR";
		}

		switch (holder.opt) {
		case "put":
			res = doPutAction(holder);
			break;
		case "get":
			res = doGetAction(holder);
			break;
		case "view":// need contains pos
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
		case "reset":
			res = doResetAction(holder);
			break;
		case "maxqueue":
			res = doMaxQueueAction(holder);
			break;
		case "synctime":
			res = doSyncTimeAction(holder);
			break;
		case "listqueue":
			res = doListQueueAction(holder);
			break;
		case "listqueue_xml":
			res = doListQueueXMLAction(holder);
			break;
		case "info":
			res = doInfoAction(holder);
			break;
		case "cleandb":
			res = doCleanDBAction(holder);
			break;
		case "stop":
			doStopAction(holder);
			break;
		}

		return res;

	}

	/**
	 * Every value is emitted as a quoted JSON string, and the putpos and getpos fields carry
	 * putlap and getlap.
	 */
	private String doStatusJSONAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}

			StringBuffer sb = new StringBuffer();

			sb.append("{\"queue\": { \"name\": \"");
			sb.append(mq.name + "\",");

			sb.append("\"maxinum\": \"" + mq.maxqueue + "\",");
			sb.append("\"putpos\": \"" + mq.putlap + "\",");
			sb.append("\"getpos\": \"" + mq.getlap + "\",");
			sb.append("\"unread\": \"" + mq.unread + "\"}}");

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}

	}

	/**
	 * Same five fields and the same putlap/getlap mapping as the JSON form, wrapped in a queue
	 * element.
	 */
	private String doStatusXMLAction(CmdHolder holder) {

		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}

			StringBuffer sb = new StringBuffer();

			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<queue>");
			sb.append("<name>");
			sb.append(mq.name);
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
			return "HTTPSQS_ERROR";

		}

	}

	/**
	 * An exception from stop is only printed; the caller still answers HTTPSQS_ERROR because res
	 * is never assigned for this command.
	 */
	private void doStopAction(CmdHolder holder) {

		try {

			mqs.stop();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * If cleanAllDBInfo returns false, the method returns before the cache is touched. On success
	 * it empties the cache, writes a zero queue count and rebuilds the cache from the store
	 * through db.load.
	 */
	private String doCleanDBAction(CmdHolder holder) {

		try {
			if (!db.cleanAllDBInfo()) {
				return "HTTPSQS_CLEAN_DB_ERROR";
			}

			HttpMQBean m = new HttpMQBean();
			m.setMqcount(0);
			cache.clear();

			cache.put("queue-count ", m);
			db.put("queue-count", "0");
			System.out.println("DB clean ok and reload cache....");
			db.load(cache);
			return "HTTPSQS_CLEAN_DB_OK";

		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_CLEAN_DB_ERROR";
		}

	}

	/**
	 * Reads one slot without moving any pointer. pos must be in 1..maxqueue and no greater than
	 * putlap, so with maxqueue 3 and putlap 1 after a wrap, pos=2 returns HTTPSQS_GET_OUT_OF_DATA.
	 * A non-numeric pos, or an unsupported charset name, yields HTTPSQS_VIEWE_ERROR.
	 */
	private String doViewAction(CmdHolder holder) {

		try {
			HttpMQBean mq = cache.get(holder.name);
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
			if (Integer.parseInt(holder.pos) > mq.putlap) {
				return "HTTPSQS_GET_OUT_OF_DATA";
			}

			String v = db.get(mq.name + "-" + holder.pos);

			if (!Strings.isNullOrEmpty(holder.charset)) {
				v = URLDecoder.decode(v, holder.charset);
			}

			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_VIEWE_ERROR";
		}

	}

	private String doSyncTimeAction(CmdHolder holder) {
		return db.syncQueues(cache) ? "HTTPSQS_SYNCTIME_OK" : "HTTPSQS_SYNCTIME_CANCEL";
	}

	/**
	 * Plain-text report with CRLF line endings; its two position lines show putlap and getlap.
	 */
	private String doStatusAction(CmdHolder holder) {
		try {
			HttpMQBean mq = cache.get(holder.name);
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
			return "HTTPSQS_ERROR";
		}

	}

	/**
	 * Zeroes all pointers and the unread count, sets maxqueue to 1000000 and persists the bean.
	 * The stored NAME-N entries are not deleted; later puts overwrite them starting from NAME-1.
	 */
	private String doResetAction(CmdHolder holder) {

		try {
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_RESET_ERROR";
			}

			mq.putpos = 0;
			mq.putlap = 0;
			mq.getpos = 0;
			mq.getlap = 0;
			mq.unread = 0;
			mq.maxqueue = 1000000; // reset to defalut

			db.put("queue-" + mq.name, mq.toString());
			cache.put(mq.name, mq);

			return "HTTPSQS_RESET_OK";
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_RESET_ERROR";
		}

	}

	private String doMaxQueueAction(CmdHolder holder) {
		try {

			HttpMQBean mq = cache.get(holder.name);
			// Parsed before the existence check, so a missing or non-numeric num returns
			// HTTPSQS_ERROR even for an unknown queue.
			int newQueueLen = Integer.parseInt(holder.num);

			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}

			// Shrinking is allowed only down to the current putlap: with maxqueue 10 and putlap 6,
			// num=5 gets HTTPSQS_MAXQUEUE_CANCEL and num=8 succeeds. A value equal to or above
			// maxqueue is always accepted.
			if (newQueueLen < mq.maxqueue) {
				if (newQueueLen < mq.putlap) {
					return "HTTPSQS_MAXQUEUE_CANCEL";
				} else {
					mq.maxqueue = newQueueLen;
					db.put("queue-" + mq.name, mq.toString());
					cache.put(mq.name, mq);
					return "HTTPSQS_MAXQUEUE_OK";

				}

			} else {
				mq.maxqueue = newQueueLen;
				db.put("queue-" + mq.name, mq.toString());
				cache.put(mq.name, mq);
				return "HTTPSQS_MAXQUEUE_OK";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}

	}

	/**
	 * Same two-step lookup as doListQueueAction, with each stored bean string wrapped in a qinfo
	 * element.
	 */
	private String doListQueueXMLAction(CmdHolder holder) {
		try {
			HttpMQBean mqcount = cache.get("queue-count");
			if (mqcount == null) {
				return "HTTPSQS_NOT_EXIST";
			}
			int numOfMq = mqcount.getMqcount();
			StringBuffer sb = new StringBuffer();

			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<list>");
			sb.append("<name> HTTP Message Queue Java v2.2</name>");
			sb.append("<count> " + numOfMq + "</count>");
			sb.append("<item>");

			for (int i = 1; i <= numOfMq; ++i) {
				String temp_qname = db.get("queue-" + i);
				sb.append("<qinfo> " + db.get(temp_qname) + "</qinfo>");
			}
			sb.append("</item>");
			sb.append("</list>");
			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}

	}

	/**
	 * Walks the index keys queue-1..queue-N written by doPutAction. Each holds "queue-NAME", which
	 * is itself the key of that queue's serialized bean: with one queue q1, queue-1 gives
	 * "queue-q1", which gives q1's bean string.
	 */
	private String doListQueueAction(CmdHolder holder) {

		try {
			HttpMQBean mqcount = cache.get("queue-count");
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
			for (int i = 1; i <= numOfMq; ++i) {
				String temp_qname = db.get("queue-" + i);
				sb.append("Queue Name:[" + temp_qname + "]---->[" + db.get(temp_qname) + "]\r\n");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}

	}

	private String doInfoAction(CmdHolder holder) {
		try {
			return MBeanInfo.print();
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_ERROR";
		}
	}

	/**
	 * With pos it reads that slot directly and leaves the pointers and unread untouched. Without
	 * pos it consumes the next message and writes the advanced bean back to both the store and the
	 * cache.
	 */
	private String doGetAction(CmdHolder holder) {
		try {

			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				return "HTTPSQS_NOT_EXIST";
			}

			if (!Strings.isNullOrEmpty(holder.pos)) {
				// A pos above maxqueue is answered with HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH here, so
				// the next check can only reject a pos below 1.
				if (Integer.parseInt(holder.pos) > mq.getMaxqueue()) {
					return "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";
				}
				int pos = Integer.parseInt(holder.pos);
				if (pos > mq.getMaxqueue() || pos < 1) {
					return "HTTPSQS_GET_OUT_OF_DATA";
				}

				String v = db.get(mq.name + "-" + holder.pos);
				if (!Strings.isNullOrEmpty(holder.charset)) {
					return URLDecoder.decode(v, holder.charset);
				}

				return v;

			}

			if (mq.getUnread() == 0) {
				return "HTTPSQS_GET_END";// no item in db
			}
			// getpos is advanced before reading, so the first get from a fresh queue reads name-1.
			// 到达最大值时，与 put 一样从头开始取
			if (mq.getGetpos() == mq.getMaxqueue()) {
				mq.getlap = 0;
				mq.getpos = 0;
			}
			mq.getlap++;
			mq.getpos++;
			mq.unread--;

			String v = db.get(mq.name + "-" + mq.getpos);

			if (!Strings.isNullOrEmpty(holder.charset)) {
				v = URLDecoder.decode(v, holder.charset);
			}

			db.put("queue-" + mq.name, mq.toString());
			cache.put(mq.name, mq);

			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_GET_ERROR";
		}
	}

	/**
	 * Empty data is refused first. A put to an unknown name creates the queue: it bumps
	 * queue-count, writes the message to NAME-1, indexes the queue as queue-N mapping to
	 * queue-NAME and stores the bean. This needs a queue-count entry in the cache; without one the
	 * put returns HTTPSQS_PUT_ERROR.
	 */
	private String doPutAction(CmdHolder holder) {

		try {
			if (Strings.isNullOrEmpty(holder.data)) {
				return "HTTPSQS_ERROR";
			}
			HttpMQBean mq = cache.get(holder.name);
			if (mq == null) {
				HttpMQBean mcount = cache.get("queue-count");
				int newQueueCount = mcount.getMqcount() + 1;

				// add a new memory queue increase queue-count
				db.put("queue-count", newQueueCount + "");
				mcount.setMqcount(newQueueCount);

				mq = new HttpMQBean();

				mq.name = holder.name;
				mq.putpos = 1;
				mq.putlap = 1;
				mq.getpos = 0;
				mq.getlap = 0;
				mq.unread = 1;
				mq.mqcount = newQueueCount;

				db.put(mq.name + "-" + mq.putpos, holder.data);// aaa-1
				db.put("queue-" + newQueueCount, "queue-" + mq.name);

				db.put("queue-" + mq.name, mq.toString());

				cache.put(mq.name, mq);

				System.out.println("HttpMQ Queue Server create a new queue " + mq.name + ", currently, it has " + mq.mqcount + " queue(s)");
				return "HTTPSQS_PUT_OK";
			} else {
				// every slot holds an unread message: refuse rather than overwrite the oldest
				if (mq.getUnread() >= mq.getMaxqueue()) {
					return "HTTPSQS_PUT_END";
				}

				// reach max queue

				if (mq.getPutlap() == mq.getMaxqueue()) {
					mq.putlap = 0;
					mq.putpos = 0;
					
					db.put(mq.name + "-" + (mq.putlap + 1), holder.data);
					mq.putlap++;
					mq.putpos++;
					mq.unread++;

					db.put("queue-" + mq.name, mq.toString());
					cache.put(mq.name, mq);
					return "HTTPSQS_PUT_OK";

				} else {
					// Writes to the slot after putlap, so putlap always names the last slot
					// written. putpos moves in step but is not used for the key.
					db.put(mq.name + "-" + (mq.putlap + 1), holder.data);
					mq.putlap++;
					mq.putpos++;
					mq.unread++;
					db.put("queue-" + mq.name, mq.toString());
					cache.put(mq.name, mq);
					return "HTTPSQS_PUT_OK";
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return "HTTPSQS_PUT_ERROR";
		}

	}

	/**
	 * Opens the store with an empty option map, loads the existing queues into a fresh cache and
	 * serves on port 1219 with a default MQServer and a timeout of 0. init blocks for the life of
	 * the process.
	 */
	public static void main(String[] args) throws Exception {
		LevelInnerDB db = new LevelInnerDB().startLevelDB(new HashMap<String, String>());
		ConcurrentMap<String, HttpMQBean> cache = new ConcurrentHashMap<String, HttpMQBean>();
		db.load(cache);
		new NioTCPServerHandler(new MQServer(), db, cache, 0, 1219).init();
	}
}
