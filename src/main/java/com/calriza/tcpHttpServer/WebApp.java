/*
 * Builds the path-to-class map once, on class load, by scanning com.calriza.tcpHttpServer for
 * WebServlet-annotated classes. getServlet creates a fresh instance of the mapped class on each
 * call. It returns null for an unmapped URL or a failed instantiation.
 */
package com.calriza.tcpHttpServer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WebApp {

	private static ServletContext context = null;

	static {
		context = new ServletContext();
		Map<String, String> servlet = context.getServlet();
		Set<Class<?>> clas = PackageScanUtils.getClasses("com.calriza.tcpHttpServer", true);
		Iterator<Class<?>> it = clas.iterator();
		while (it.hasNext()) {
			Class<?> cla = it.next();
			WebServlet ws = cla.getAnnotation(WebServlet.class);
			if (ws != null) {
				servlet.put(ws.value(), cla.getName());
			}
		}
	}

	public static HttpServlet getServlet(String url) {
		Map<String, String> temp = context.getServlet();
		if (temp.containsKey(url)) {
			try {
				return (HttpServlet) Class.forName(temp.get(url)).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
