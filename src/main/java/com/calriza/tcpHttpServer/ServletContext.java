package com.calriza.tcpHttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the map from URL to servlet class name that WebApp fills from the @WebServlet classes.
 */
public class ServletContext {

	private final Map<String, String> servlet = new ConcurrentHashMap<String, String>();

	public Map<String, String> getServlet() {
		return servlet;
	}
}
