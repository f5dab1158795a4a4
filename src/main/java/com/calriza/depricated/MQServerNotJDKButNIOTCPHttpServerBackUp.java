package com.calriza.depricated;

import com.calriza.MQServer;

import java.io.IOException;

/**
 * The MQServer that serves HTTP through the NIO tcpHttpServer code (NioTCPServerHandler.monitorHttp)
 * instead of the JDK HttpServer, and TCP through NioTCPServerHandler.init. Settings, store,
 * cache, auth and stop are MQServer's.
 */
public class MQServerNotJDKButNIOTCPHttpServerBackUp extends MQServer {

	public static void main(String[] args) {
		launch(new MQServerNotJDKButNIOTCPHttpServerBackUp(), args);
	}

	@Override
	protected void serve(int timeout, int httpPort, int tcpPort) {
		NioTCPServerHandler http = new NioTCPServerHandler(this, db, cache, timeout, httpPort);
		NioTCPServerHandler tcp = new NioTCPServerHandler(this, db, cache, timeout, tcpPort);
		new Thread(() -> {
			try {
				http.monitorHttp();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "httpmq-nio-http").start();
		new Thread(() -> {
			try {
				tcp.init();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "httpmq-nio-tcp").start();
	}
}
