/*
 * Sends text commands shaped like query strings (name, opt, data, auth) over one TCP connection
 * and returns the server's text reply. init() connects the socket channel, makes it non-blocking
 * and registers it for reads on the selector. Each public command builds its string, adding
 * "&auth=" when isAuth is set, and hands it to doAction, which writes it and waits on the selector
 * until the reply can be read. The selector and channel are shared by every command, so init()
 * must run first and close() last. Failures print a stack trace and return "HTTPSQS_ERROR".
 */
package com.calriza.depricated;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class NioTcpMQClient {

	/**
	 * Null until init(); doAction and both inner classes wait on it for read readiness.
	 */
	private Selector selector = null;
	private Charset charset = Charset.forName("UTF-8");
	/**
	 * The one connection used by every command; null until init() succeeds.
	 */
	private SocketChannel sc = null;

	private String host = "";
	/**
	 * Constructors overwrite this value, so it is only an initial value.
	 */
	private int port = 1219;


	/**
	 * Closes the channel and the selector opened in init(), as far as init() got.
	 */
	public void close() {

		// The channel is closed only while connected; the selector is closed whenever init() got
		// as far as opening it.
		if (sc != null && sc.isConnected()) {
			try {  
				sc.close();  
			} catch (IOException e) {
				e.printStackTrace();  
			}
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public NioTcpMQClient(String ip, int port) {
		this.host = ip;
		this.port = port;

	}

	/**
	 * The two-argument constructor leaves this false, so commands then carry no auth parameter.
	 */
	private boolean isAuth = false;
	private String auth = "password";

	public NioTcpMQClient(String ip, int port, boolean isAuth, String password) {
		this.host = ip;
		this.port = port;
		this.isAuth = isAuth;
		this.auth = password;
	}

	public NioTcpMQClient() {
		this.host = "127.0.0.1";
		this.port = 1219;
	}

	/**
	 * SocketChannel.open(isa) connects in blocking mode, so this call waits until the connection
	 * is made or throws.
	 */
	public void init() throws IOException {  

		selector = Selector.open();  
		// 连接远程主机的IP和端口  
		InetSocketAddress isa = new InetSocketAddress(host, port);  
		// 调用open静态方法创建连接远程TCP主机的Socket  
		sc = SocketChannel.open(isa);

		// Non-blocking mode must be set before register, which rejects a blocking channel; it also
		// lets the read loops stop once no more bytes are waiting.
		sc.configureBlocking(false);  
		// 向这个Socket注册读事件  
		sc.register(selector, SelectionKey.OP_READ);  

	}  

	/**
	 * Callable that does the same write-and-wait exchange as doAction, but collects the reply in
	 * its result field and returns "" rather than the error marker when nothing is read.
	 */
	private class ClientThread implements Callable<Object>  {  
		private String cmd = "";
		String result = "" ;  

		public ClientThread(String cmd) {  
			this.cmd = cmd;  
		}  

		public Object call() throws Exception {  

			try {  
				sc.write(charset.encode(cmd));  

				while (selector.select() > 0) {  
					Set<SelectionKey> set = selector.selectedKeys();  

					for (SelectionKey sk : set) {  

						// The selector never clears selected keys itself; without this the key
						// would still count as selected on the next select().
						selector.selectedKeys().remove(sk);  

						if (sk.isReadable()) {  
							SocketChannel sc = (SocketChannel) sk.channel();  
							// 创建一个ByteBuffer，并根据其容量分配字节数组  
							ByteBuffer buff = ByteBuffer.allocate(1024);  

							// Appends decoded chunks of up to 1024 bytes until a read returns 0
							// (nothing waiting) or -1 (peer closed).
							while (sc.read(buff) > 0 )  
							{  
								sc.read(buff);  
								buff.flip();  

								this.result += charset.decode(buff);     
								buff.clear();

							}  
							sk.interestOps(SelectionKey.OP_READ);  
							return this.result;      
						}  
					}  

				}  
			} catch (IOException ex) {  
				ex.printStackTrace();  
			}  
			return this.result;  
		}  
	}


	/**
	 * select() blocks until the channel is readable, so each call waits for a reply. Whatever has
	 * arrived by then is decoded as UTF-8 and returned. An empty read, for example when the server
	 * closes the connection, gives "HTTPSQS_ERROR".
	 */
	private String doAction(String cmd) throws IOException, InterruptedException, ExecutionException  {  
		// 用于接收服务器的回应信息  
		String result = "HTTPSQS_ERROR" ;


		try {  
			sc.write(charset.encode(cmd));  

			while (selector.select() > 0) {  
				Set<SelectionKey> set = selector.selectedKeys();  

				for (SelectionKey sk : set) {  

					selector.selectedKeys().remove(sk);  

					if (sk.isReadable()) {  
						SocketChannel sc = (SocketChannel) sk.channel();  
						// 创建一个ByteBuffer，并根据其容量分配字节数组  
						ByteBuffer buff = ByteBuffer.allocate(1024);  
						String response = "";

						// Reads stop at the first read that returns 0 or -1, so a reply still in
						// transit at that moment is cut short.
						while (sc.read(buff) > 0 )  
						{  
							sc.read(buff);  
							buff.flip();  

							response += charset.decode(buff);    
							buff.clear();

						}  
						// Keeps read interest set so the next command's select() can see its
						// reply.
						sk.interestOps(SelectionKey.OP_READ);  
						// 没有读到数据时返回错误标识
						return response.isEmpty() ? result : response;      
					}  
				}  

			}  
		} catch (IOException ex) {  
			ex.printStackTrace();  
		}  
		return result;  
	}  


	/**
	 * Holds a single message string, set once in the constructor.
	 */
	class CmdEvent {  

		private String message;  

		public CmdEvent(String message) {  
			this.message = message;  
		}  

		public String getMessage() {  
			return message;  
		}  
	} 

	/**
	 * Returns true whenever doAction returns, because doAction catches its own IOException; false
	 * comes only from exceptions thrown outside it.
	 */
	public boolean stop() {
		try {
			if (isAuth)
				doAction("opt=stop&auth=" + this.auth);
			else
				doAction("opt=stop");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only value is URL-encoded as UTF-8, so "a&b c" is sent as "a%26b+c" and cannot split the
	 * query; queuename goes in unchanged.
	 */
	public String put(String queuename, String value) {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=put&data=" + URLEncoder.encode(value, "utf-8") + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=put&data=" + URLEncoder.encode(value, "utf-8") );
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	/**
	 * The charset argument is copied into the query as given and is not used for decoding here;
	 * replies are always decoded as UTF-8.
	 */
	public String get(String queuename, String charset)  {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=get&charset=" + charset + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=get&charset=" + charset );
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	/**
	 * pos is written in decimal, so 1 gives "&pos=1".
	 */
	public String view(String queuename, int pos, String charset)  {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=view&pos=" + pos + "&charset=" + charset + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=view&pos=" + pos + "&charset=" + charset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	public String view(String queuename, int pos)  {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=view&pos=" + pos + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=view&pos=" + pos);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String get(String queuename) {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=get" + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=get");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String status(String queuename) {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=status" + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=status");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	public String status_json(String queuename) {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=status_json"+ "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=status_json");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	public String status_xml(String queuename)  {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=status_xml" + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=status_xml");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	public String reset(String queuename) {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=reset" + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=reset");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String listQueueXML() {
		try {
			if (isAuth)
				return doAction("opt=listqueue_xml" + "&auth=" + this.auth);
			else
				return doAction("opt=listqueue_xml");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String listQueue() {
		try {
			if (isAuth)
				return doAction("opt=listqueue" + "&auth=" + this.auth);
			else
				return doAction("opt=listqueue");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String info()  {
		try {
			if (isAuth)
				return doAction("opt=info" + "&auth=" + this.auth);
			else
				return doAction("opt=info");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String cleandb()  {
		try {
			if (isAuth)
				return doAction("opt=cleandb" + "&auth=" + this.auth);
			else
				return doAction("opt=cleandb");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	public String synctime()  {
		try {
			if (isAuth)
				return doAction("opt=synctime" + "&auth=" + this.auth);
			else
				return doAction("opt=synctime");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}
	
	/**
	 * newLenth is written in decimal, so 88888 gives "&num=88888".
	 */
	public String maxqueue(String queuename, int newLenth) {
		try {
			if (isAuth)
				return doAction("name=" + queuename + "&opt=maxqueue&num=" + newLenth + "&auth=" + this.auth);
			else
				return doAction("name=" + queuename + "&opt=maxqueue&num=" + newLenth);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "HTTPSQS_ERROR";
	}

	/**
	 * Thread that loops on the selector forever, printing each reply it reads instead of returning
	 * it; it ends only when select() returns 0 or an IOException occurs.
	 */
	private class ReplyPrinterThread extends Thread {  

		public void run() {  
			try {  

				while (selector.select() > 0) {  
					System.out.println("**************");
					// 遍历每个有可用IO操作Channel对应的SelectionKey  
					for (SelectionKey sk : selector.selectedKeys()) {  
						// 删除正在处理的SelectionKey  
						selector.selectedKeys().remove(sk);  

						// 如果该SelectionKey对应的Channel中有可读的数据  
						if (sk.isReadable()) {  

							SocketChannel sc = (SocketChannel) sk.channel();  
							// 创建一个ByteBuffer，并根据其容量分配字节数组  
							ByteBuffer buff = ByteBuffer.allocate(1024);  
							String content = "";  
							// 开始读取数据  
							while (sc.read(buff) > 0)  
							{  
								sc.read(buff);  
								buff.flip();  
								// 将读取的内容追加到content后面  
								content += charset.decode(buff);     
								buff.clear();

							}  
							// 打印从该sk对应的Channel里读取到的数据  
							System.out.println("message: " + content);  
							// 为下一次读取作准备  
							sk.interestOps(SelectionKey.OP_READ);  
						}  
					}  
				}  
			} catch (IOException ex) {  
				ex.printStackTrace();  
			}  
		}  
	}  

}
