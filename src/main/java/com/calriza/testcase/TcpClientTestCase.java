/*
 * Calls the TcpClient operations against port 1219 on one queue and prints each result, with the
 * put first so that the reads have data. status_json is printed after maxqueue and after reset for
 * comparison. The client is then closed. All the calls share one try block.
 */
package com.calriza.testcase;

import com.calriza.client.TcpClient;

public class TcpClientTestCase {

	public static void main(String[] args) {
		try {
			TcpClient client = new TcpClient("localhost", 1219);
			System.out.println(client.put("sampleuser", "中文 abc haha 1111"));
			System.out.println(client.get("sampleuser", "utf-8"));
			System.out.println(client.view("sampleuser", 1));
			System.out.println(client.view("sampleuser", 1, "utf-8"));
			System.out.println(client.get("sampleuser", "utf-8"));
			System.out.println(client.status_json("sampleuser"));
			System.out.println(client.status_xml("sampleuser"));

			System.out.println(client.listQueueXML());
			System.out.println(client.maxqueue("sampleuser", 88888));
			System.out.println(client.status_json("sampleuser"));

			System.out.println(client.reset("sampleuser"));
			System.out.println(client.status_json("sampleuser"));
			System.out.println(client.cleandb());
			client.close();
			client.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
