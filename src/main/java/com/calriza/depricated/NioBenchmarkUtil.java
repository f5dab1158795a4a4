/*
 * Measures the speed of a queue server by sending a fixed number of put requests and then the same
 * number of get requests to one queue through a NioTcpMQClient, and times each phase with a Guava
 * Stopwatch. Every constructor replaces the static client and calls init on it. The static put and
 * get use whichever client was set last. benchmark wipes the store with cleandb before and after
 * the two phases.
 */
package com.calriza.depricated;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class NioBenchmarkUtil {
	/**
	 * Static and shared by every instance; it is null until a constructor runs, so calling get or
	 * put first throws NullPointerException.
	 */
	public static NioTcpMQClient mq = null;
	private static final String teststr = "abcdefghigk";

	public NioBenchmarkUtil() {
		mq = new NioTcpMQClient("localhost", 1219, false, "password");
		try {
			mq.init();
		} catch (IOException e) {
			System.out.println("NioTcpMQClient initialize fialed");
			// A failed connection ends the whole process with exit status 0.
			System.exit(0);
		}
	}

	public NioBenchmarkUtil(String ip, int port) {
		mq = new NioTcpMQClient(ip, port, false, "password");
		try {
			mq.init();
		} catch (IOException e) {
			System.out.println("NioTcpMQClient initialize fialed");
			System.exit(0);
		}
	}

	public NioBenchmarkUtil(int port) {
		mq = new NioTcpMQClient("localhost", port, false, "password");
		try {
			mq.init();
		} catch (IOException e) {
			System.out.println("NioTcpMQClient initialize fialed");
			System.exit(0);
		}
	}

	public NioBenchmarkUtil(String ip, int port, boolean isAuth, String password) {
		mq = new NioTcpMQClient(ip, port, isAuth, password);
		try {
			mq.init();
		} catch (IOException e) {
			System.out.println("NioTcpMQClient initialize fialed");
			System.exit(0);
		}
	}

	public static long get(int times) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < times; ++i) {
			mq.get("benchmark");
		}
		return sw.elapsed(TimeUnit.MILLISECONDS);

	}

	public static long put(int times) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < times; ++i) {
			mq.put("benchmark", teststr);
		}
		return sw.elapsed(TimeUnit.MILLISECONDS);
	}

	public void benchmark(int times) {
		mq.cleandb();
		System.out.println("--------put----------");
		long putMiliseconds = put(times);// mills
		// times divided by milliseconds is requests per millisecond, which equals thousands per
		// second: 50000 puts in 2500 ms print 20.0. A zero elapsed time gives Infinity, because
		// the division is done in double.
		System.out.println("request:" + times + ",time:" + putMiliseconds + "ms,tps=" + (double) times / putMiliseconds + " k/s");
		System.out.println("----------------------");

		System.out.println("--------get----------");
		long getMiliseconds = get(times);// mills
		System.out.println("request:" + times + ",time:" + getMiliseconds + "ms,tps=" + (double) times / getMiliseconds + " k/s");
		System.out.println("----------------------");
		mq.cleandb();
	}

	public static void main(String[] args) {
		new NioBenchmarkUtil().benchmark(50000);
		System.exit(0);
	}

}
