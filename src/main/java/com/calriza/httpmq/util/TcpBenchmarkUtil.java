/*
 * Times repeated get and put calls made through a TcpClient against one queue named "benchmark".
 * The instance methods get and put use the client built by a constructor and return elapsed
 * milliseconds. The static benchmark method and main each build their own two-argument client
 * instead. They run 5000 gets followed by 5000 puts, print the elapsed time and rate for each
 * phase, and finish with cleandb. main repeats the steps of benchmark with localhost and port
 * 1219.
 */
package com.calriza.httpmq.util;

import com.google.common.base.Stopwatch;
import com.calriza.client.TcpClient;

import java.util.concurrent.TimeUnit;

public class TcpBenchmarkUtil {

	/**
	 * Held per instance; the static benchmark and main do not use it.
	 */
	public TcpClient mq = null;
	
	private final static String teststr = "abcdefghigk";

	public TcpBenchmarkUtil() {
		this.mq = new TcpClient("localhost", 1219, false, "password");
	}

	public TcpBenchmarkUtil(String ip, int port) {
		this.mq = new TcpClient(ip, port, false, "password");
	}

	public TcpBenchmarkUtil(int port) {
		this.mq = new TcpClient("localhost", port, false, "password");
	}

	public TcpBenchmarkUtil(String ip, int port, boolean isAuth, String password) {
		this.mq = new TcpClient(ip, port, isAuth, password);
	}

	/**
	 * Returns wall-clock milliseconds for times sequential gets and discards each response.
	 */
	public long get(int times) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < times; i++) {
			mq.get("benchmark");
		}
		return sw.elapsed(TimeUnit.MILLISECONDS);
	}

	public long put(int times) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < times; i++) {
			mq.put("benchmark", teststr);
		}
		return sw.elapsed(TimeUnit.MILLISECONDS);
	}

	public static void benchmark(String ip ,int port) {
        TcpClient client = new TcpClient(ip,port);

        long s = System.currentTimeMillis();
        for (int i = 0; i < 5000; i++) {
            client.get("benchmark", "utf-8");
        }
        // t ends the get phase and also starts the put phase, so the second interval includes the
        // time taken by the println below.
        long t = System.currentTimeMillis();
        // The rate uses integer division of 5000*1000 by the elapsed milliseconds, so 5000
        // requests in 2500 ms prints 2000.
        System.out.println((t - s) + " ms  " + (5000*1000) / (t - s) + " w/s");



        for (int i = 0; i < 5000; i++) {
            client.put("benchmark", "utf-8");
        }

        long t2 = System.currentTimeMillis();
        System.out.println((t2 - t) + " ms  " + (5000*1000) / (t2 - t) + " /s");
        // cleandb runs only after both timed phases, so it is not counted in either interval.
        client.cleandb();
    }

	public static void main(String[] args) {
        TcpClient client = new TcpClient("localhost",1219);

        long s = System.currentTimeMillis();
        for (int i = 0; i < 5000; i++) {
		    client.get("benchmark", "utf-8");
        }
        long t = System.currentTimeMillis();
        System.out.println((t - s) + " ms  " + (5000*1000) / (t - s) + " w/s");



        for (int i = 0; i < 5000; i++) {
            client.put("benchmark", "utf-8");
        }

        long t2 = System.currentTimeMillis();
        // This line is labelled "w/s", while the matching line in benchmark prints "/s".
        System.out.println((t2 - t) + " ms  " + (5000*1000) / (t2 - t) + " w/s");
        client.cleandb();
    }

}
