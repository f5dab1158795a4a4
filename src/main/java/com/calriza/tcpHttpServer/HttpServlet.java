package com.calriza.tcpHttpServer;

public abstract class HttpServlet {	
	public void service(HttpServletRequest req, HttpServletResponse rep) throws Exception {
		doGet(req, rep);
	}

	protected abstract void doGet(HttpServletRequest req, HttpServletResponse rep) throws Exception;

	protected abstract void doPost(HttpServletRequest req, HttpServletResponse rep) throws Exception;
	// and all others http request method we don't care now...
}
