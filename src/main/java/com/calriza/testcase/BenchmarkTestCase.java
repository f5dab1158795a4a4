/*
 * Runs the TCP benchmark utility against port 1219 on localhost.
 */
package com.calriza.testcase;

import com.calriza.httpmq.util.TcpBenchmarkUtil;

public class BenchmarkTestCase {

	public static void main(String[] args) {
		TcpBenchmarkUtil.benchmark("localhost", 1219);
	}

}
