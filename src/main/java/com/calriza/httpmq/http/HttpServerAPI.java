package com.calriza.httpmq.http;

import com.google.common.base.Strings;
import com.calriza.MQServer;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.http.handler.CheckStatusHandler;
import com.calriza.httpmq.http.handler.CmdHandlerHigh;
import com.calriza.httpmq.http.handler.UpdateInitParaHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class HttpServerAPI {
	
	//MQServer that has initialized.
	private MQServer mqs = null;
	private InetSocketAddress addr=null;
	private HttpServer server = null;
			
	//HttpServerAPI can create by only having MQServer
	public HttpServerAPI(MQServer mqs_){
		this.mqs = mqs_;
	}

	//Or,HttpServerAPI can create by having MQServer, LevelInnerDB and queue-info cache
	private LevelInnerDB leveldb = null;
	private ConcurrentMap<String ,HttpMQBean> cache = null;
	private int http_timeout;
		
	//when there already have MQServer, leveldb and memory-cache, create HttpServerAPI object
	public HttpServerAPI(MQServer mqs_,LevelInnerDB leveldb_, ConcurrentMap<String, HttpMQBean> cache,int http_timeout){
		this.mqs = mqs_;
		this.leveldb = leveldb_;
		this.cache = cache;
		this.http_timeout = http_timeout;
	}
	
	public void monitor(int port) throws IOException{
		String ip = mqs.getListenIp();
		addr = Strings.isNullOrEmpty(ip) ? new InetSocketAddress(port) : new InetSocketAddress(ip, port);
		// TCP_NODELAY: otherwise every reply body waits for the keep-alive client's delayed ACK (~40 ms)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(addr, 0);
		
		//check server status
		server.createContext("/check", new CheckStatusHandler(mqs));
		server.createContext("/update", new UpdateInitParaHandler(mqs));
		server.createContext("/",new CmdHandlerHigh(mqs,leveldb,cache,http_timeout));
		
		server.setExecutor(Executors.newCachedThreadPool()); 
		server.start();
		
		System.out.println("HttpMQ start successfully, listening on port :" + port + "\r\n-------------------------------------");
		Options opts = MQServer.buildOptions();
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("currently we support below command parameters: \r\n-------------------------------------\r\n" , opts);
		
		System.out.println();
	}
	
	public void stop()
	{
		// waits up to a second for the running exchanges, so a stop request still gets its reply
		server.stop(1);
		server = null;
	}

}
