/*
 * Answers a status probe with a plain-text body naming the server's current status, or "ERROR"
 * when no server was given. The body is written for every method except HEAD.
 */
package com.calriza.httpmq.http.handler;

import com.calriza.MQServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

public class CheckStatusHandler implements HttpHandler {

	public MQServer mqs = null;
	
	public CheckStatusHandler(MQServer mqs_){
		this.mqs = mqs_;
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
        String requestMethod = exchange.getRequestMethod();  
        String res = "OK";
        
        if(this.mqs == null){
        	res = "ERROR";
        }else{
        	// The reply is the constant's name, so a running server answers with "RUNNING".
        	res = this.mqs.isRunning().name();
        }
        byte[] back = res.getBytes(); 
        exchange.sendResponseHeaders(200, back.length);
        // A HEAD request still gets the 200 status and the body length, but no bytes are written.
        if (!requestMethod.equalsIgnoreCase("HEAD")) {  
            OutputStream out = exchange.getResponseBody();
            out.write(back);  
            out.flush();  
            out.close();  
            exchange.close();
        }  
	}

}
