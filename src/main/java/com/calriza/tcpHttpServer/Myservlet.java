/*
 * Sample servlet bound to /myservlet: GET forwards to doPost, which writes the name parameter and
 * the request URL as two lines.
 */
package com.calriza.tcpHttpServer;

@WebServlet("/myservlet")
public class Myservlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse rep) throws Exception {
		this.doPost(req, rep);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse rep) throws Exception {
		String name = req.getParameter("name");
		rep.println("获取的参数name=" + name);
		rep.println("请求的url是:"+req.getUrl());
	}

}
