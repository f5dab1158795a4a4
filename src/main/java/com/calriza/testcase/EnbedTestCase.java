/*
 * Starts an embedded MQServer, with three ways of passing its settings: chained addInitParams
 * calls, a prepared map, or no parameters. main uses only the chained form, which sets the listen
 * address and port, the database cache size, the charset and the data path. The map variant uses
 * the same keys but a different port and no listen_ip.
 */
package com.calriza.testcase;

import com.calriza.MQServer;

import java.util.HashMap;
import java.util.Map;

public class EnbedTestCase {

	public static void main(String[] args) {
		startMQServerWithInitParms();
	}

	private static void startMQServerWithInitParms() {
		// Each addInitParams call returns the server, which is what lets the settings chain into
		// the final embeded() call.
		new MQServer().addInitParams("listen_ip", "127.0.0.1").addInitParams("listen_port", "12228")
				.addInitParams("db_cacheSize", "100000000").addInitParams("db_charset", "utf-8")
				.addInitParams("datapath", "./data/dbpath").embeded();
	}

	private static void startMQServerWithParms() {
		Map<String, String> parms = new HashMap<>();
		parms.put("listen_port", "12222");
		parms.put("db_cacheSize", "100000000");
		parms.put("db_charset", "utf-8");
		parms.put("datapath", "./data/dbpath");
		new MQServer().embeded(parms);
	}

	private static void startMQServer() {
		new MQServer().embeded();
	}

}
