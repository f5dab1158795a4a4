/*
 * Accepts TCP clients and gives each accepted socket its own SocketThread, which receives the
 * MQServer, the LevelInnerDB store and the concurrent cache held here. monitor binds the port set
 * in the constructor and loops forever, starting one thread per connection. An IOException while
 * binding or accepting ends the loop and is only printed. main runs standalone: it builds a store
 * from an empty settings map, loads it into a fresh cache, then accepts clients the same way.
 */
package com.calriza.httpmq.net;

import com.calriza.MQServer;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.http.handler.SocketThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TcpServer {
	
	private MQServer mqs = null;
	private LevelInnerDB db = null;
	/**
	 * The same map instance goes to every connection thread, which is why it is a concurrent map.
	 */
	private ConcurrentMap<String, HttpMQBean> cache = null;
	private int timeout;
	/**
	 * The only constructor overwrites this default of 1219.
	 */
	private int tcpport = 1219;

	public TcpServer(MQServer mqs, LevelInnerDB db,
			ConcurrentMap<String, HttpMQBean> cache, int httpTimeout, int tcpport) {
		this.mqs = mqs;
		this.db = db;
		this.cache = cache;
		this.timeout = httpTimeout;
		this.tcpport = tcpport;
	}

	public void monitor() {
		try {
			ServerSocket serverSocket = new ServerSocket(tcpport);
			System.out.println("HTTP MQ TCP Thread has already start successfully! listening on port:" + tcpport);

			// accept blocks until a client connects, and each client gets its own thread, so a
			// slow client does not hold up later ones.
			while (true) {
				Socket socket = serverSocket.accept();
				SocketThread socketThread = new SocketThread(mqs, db, cache, timeout, socket);
				socketThread.start();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
    /**
     * Standalone entry on fixed port 1219, serving the commands with the default store.
     */
    public static void main(String[] args) throws Exception {
        LevelInnerDB db = new LevelInnerDB().startLevelDB(new HashMap<String, String>());
        ConcurrentMap<String, HttpMQBean> cache = new ConcurrentHashMap<String, HttpMQBean>();
        // load runs before the accept loop, so whatever it puts into the cache is in place before
        // any SocketThread receives the map.
        db.load(cache);
        MQServer mqs = new MQServer();
        try {
            ServerSocket serverSocket = new ServerSocket(1219);
            System.out.println("服务端已启动，等待客户端连接..");

            while (true) {
                Socket socket = serverSocket.accept();
                // The timeout passed here is 0, whereas monitor passes the configured value.
                SocketThread socketThread = new SocketThread(mqs, db, cache, 0, socket);
                socketThread.start();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
