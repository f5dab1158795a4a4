/*
 * Handles an HTTP update request by passing numbered init-parameter values from its query string
 * to the MQServer, then replies with a short plain-text status.
 */
package com.calriza.httpmq.http.handler;

import com.calriza.MQServer;
import com.calriza.httpmq.http.ServerStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

public class UpdateInitParaHandler implements HttpHandler {

	public MQServer mqs = null;
	
	public UpdateInitParaHandler(MQServer mqs) {
		this.mqs = mqs;
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String requestMethod = exchange.getRequestMethod(); 
		String uri = exchange.getRequestURI().toString();
		if(uri != null && !"".equalsIgnoreCase(uri)){
			// update initPara
			String[] params = parseData(uri);
			// Only the keys 1=, 2= and 3= are used: the text after "=" goes to updateInitPara with
			// that number, and any other pair is skipped.
			for (String ps : params) {
				if(ps.startsWith("1=")){
					mqs.updateInitPara(ps.substring(2), 1);
				}
				if(ps.startsWith("2=")){
					mqs.updateInitPara(ps.substring(2), 2);
				}
				if(ps.startsWith("3=")){
					mqs.updateInitPara(ps.substring(2), 3);
				}
			}
		}
		String res = "update ERROR";
		if(ServerStatus.RUNNING == mqs.isRunning()){
			mqs.getCurrentInitPara();
			System.out.println("update initPara now...");
		}
		
		if(mqs == null){
			res = "update ERROR";
		}else{
			res = "update success!";
		}
		
		byte[] back = res.getBytes();
		exchange.sendResponseHeaders(200, back.length);
		// A HEAD request gets the status line and length header but no body.
		if (!requestMethod.equalsIgnoreCase("HEAD")) { 
		    OutputStream out = exchange.getResponseBody(); 	    
		    out.write(back); 
		    out.flush();
		    out.close();
		    exchange.close();
		}
	}
	
	public String[] parseData(String uri) {
		String[] res = {};
		if(uri != null && !"".equalsIgnoreCase(uri)){
			// path is the text between the first "/" and the "?" (or the end). For example,
			// "/update?1=a&2=b" gives path "update" and the pairs ["1=a","2=b"]; any other path
			// returns an empty array.
			String path = uri.substring(uri.indexOf("/")+1, uri.contains("?") ? uri.indexOf("?") : uri.length());
			System.out.println("path----->"+path);
			if("update".equals(path)){	
				String temp = uri.substring(uri.indexOf("?")+1);
				System.out.println("parm list----->\n"+temp);
				res = temp.split("&");
				for (String s : res) {
					System.out.println(s);
				}
				return res;
			}
		}
		return res;
	}
	

}
