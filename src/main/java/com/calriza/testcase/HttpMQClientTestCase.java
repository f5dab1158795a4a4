/*
 * Calls each HttpMQClient operation against port 1218 on one queue and prints every result. The
 * put comes first so that the following get and view calls have a message to read. status_json is
 * printed again after maxqueue and after reset, so each output can be compared with the one before
 * it. cleandb runs last.
 */
package com.calriza.testcase;

import com.calriza.client.HttpMQClient;

public class HttpMQClientTestCase {

	public static void main(String[] args) {
		HttpMQClient client = new HttpMQClient("localhost", 1218, false, "password");
		System.out.println(client.put("sampleuser", "中文 abc haha 1111"));
		System.out.println(client.get("sampleuser", "utf-8"));
		System.out.println(client.view("sampleuser", 1));
		System.out.println(client.view("sampleuser", 1, "utf-8"));
		System.out.println(client.status("sampleuser"));
		System.out.println(client.get("sampleuser", "utf-8"));
		System.out.println(client.status_json("sampleuser"));
		System.out.println(client.status_xml("sampleuser"));

		System.out.println(client.listQueue());
		System.out.println(client.maxqueue("sampleuser", 88888));
		System.out.println(client.status_json("sampleuser"));

		System.out.println(client.reset("sampleuser"));
		System.out.println(client.status_json("sampleuser"));
		System.out.println(client.cleandb());
	}
}
