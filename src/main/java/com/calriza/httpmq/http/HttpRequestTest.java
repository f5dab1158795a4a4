/*
 * Manual check that sends a GET to /update on port 8080 and a POST to /check on port 6144,
 * printing each reply.
 */
package com.calriza.httpmq.http;

public class HttpRequestTest {
	public static void main(String[] args) {
        //发送 GET 请求
        String s=HttpRequest.sendGet("http://localhost:8080/update", "key=123&v=456");
        System.out.println(s);
       
       // 发送 POST 请求
        String sr=HttpRequest.sendPost("http://localhost:6144/check", "key=123&v=456");
        System.out.println(sr);
    }
}
