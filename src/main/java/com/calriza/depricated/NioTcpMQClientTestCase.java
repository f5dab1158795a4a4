/*
 * Runs each client command once against a local server and prints each reply in order, then closes
 * the connection.
 */
package com.calriza.depricated;

import java.io.IOException;

public class NioTcpMQClientTestCase {

	public static void main(String[] args) throws IOException {
		// Port 1219, the TCP port of the NIO server. init() must come before the calls below.
		NioTcpMQClient client=new NioTcpMQClient("127.0.0.1",1219);
		
		client.init();
		
		// The value mixes Chinese and ASCII text and is URL-encoded before sending.
		System.out.println(client.put("testqueue", "中文 abc haha 1111"));
		System.out.println(client.get("testqueue","utf-8"));
		System.out.println(client.view("testqueue",1));
		System.out.println(client.view("testqueue",1,"utf-8"));
		System.out.println(client.status("testqueue"));
		System.out.println(client.get("testqueue","utf-8"));
		System.out.println(client.status_json("testqueue"));
		System.out.println(client.status_xml("testqueue"));
		System.out.println(client.listQueue());
		// The status_json calls before and after this one show the maxqueue change, and the one
		// after reset shows the reset.
		System.out.println(client.maxqueue("testqueue",88888));
		System.out.println(client.status_json("testqueue"));
		System.out.println(client.reset("testqueue"));
		System.out.println(client.status_json("testqueue"));
		System.out.println(client.cleandb());
		
		
		client.close();
	}

}
