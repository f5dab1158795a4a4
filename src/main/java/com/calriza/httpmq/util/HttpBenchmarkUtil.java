/*
 * Measures throughput of an HTTP queue client by timing repeated put and get calls on one queue
 * named "benchmark". The client lives in a static field that every constructor overwrites. The
 * static get and put timers therefore use whichever instance was built last, and they need a
 * constructor to have run first. benchmark clears the store, times the puts and then the gets,
 * prints each count, time and rate, and clears the store again.
 */
package com.calriza.httpmq.util;

import com.google.common.base.Stopwatch;
import com.calriza.client.HttpMQClient;

import java.util.concurrent.TimeUnit;

public class HttpBenchmarkUtil {

	/**
	 * Static and shared by all instances, so the most recently constructed client replaces any
	 * earlier one.
	 */
	public static HttpMQClient mq = null;
	
	/**
	 * Every put sends this same fixed payload.
	 */
	private final static String teststr = "abcdefghigk";

	public HttpBenchmarkUtil() {
		HttpBenchmarkUtil.mq = new HttpMQClient("localhost", 1218, false, "password");
	}

	public HttpBenchmarkUtil(String ip, int port) {
		HttpBenchmarkUtil.mq = new HttpMQClient(ip, port, false, "password");
	}

	public HttpBenchmarkUtil(int port) {
		HttpBenchmarkUtil.mq = new HttpMQClient("localhost", port, false, "password");
	}

	public HttpBenchmarkUtil(String ip, int port, boolean isAuth, String password) {
		HttpBenchmarkUtil.mq = new HttpMQClient(ip, port, isAuth, password);
	}

	/**
	 * Returns wall-clock milliseconds for times sequential gets; the responses are discarded, and
	 * times of 0 skips the loop.
	 */
	public static long get(int times) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < times; i++) {
			mq.get("benchmark");
		}
		return sw.elapsed(TimeUnit.MILLISECONDS);
	}

	public static long put(int times) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < times; i++) {
			mq.put("benchmark", teststr);
		}
		return sw.elapsed(TimeUnit.MILLISECONDS);
	}

	public void benchmark(int times) {
		mq.cleandb();
		System.out.println("--------put----------");
		// Puts are timed before gets on the same queue, so the get loop runs against what the put
		// loop added.
		long miliseconds = put(times);
		// Requests per millisecond are thousands per second: 50000 requests in 10000 ms prints 5.0
		// k/s.
		System.out.println("request:" + times + "," + "time:" + miliseconds + "ms," + "tps="
				+ (double) times / miliseconds + " k/s");
		System.out.println("----------------------");
		System.out.println("--------get----------");
		long miliseconds2 = get(times);
		System.out.println("request:" + times + "," + "time:" + miliseconds2 + "ms," + "tps="
				+ (double) times / miliseconds2 + " k/s");
		System.out.println("----------------------");
		mq.cleandb();
	}

	public static void main(String[] args) {
		new HttpBenchmarkUtil().benchmark(50000);
		// Ends the JVM once the run finishes, so the program does not wait on any threads the
		// client may have started.
		System.exit(0);
	}

}
