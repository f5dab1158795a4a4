/*
 * Runs small timing experiments on string handling, each method printing elapsed milliseconds from
 * a Guava Stopwatch. main runs only the URL-decoding check. compareTest runs the three splitting
 * methods over the same query string, and compareSubStringTest runs two ways of stripping a
 * "name=" prefix. Each loop throws away its result, so only the elapsed time is reported.
 */
package com.calriza.testcase;

import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Compares the timing of String.split, Guava's Splitter and StringTokenizer.
 */
public class CompareStringSpilt {

	public static void main(String[] args) {
		urlEncoderTest();
	}

	/**
	 * Uses the charset-name overload of URLDecoder.decode, which declares the checked
	 * UnsupportedEncodingException.
	 */
	private static void urlEncoderTest() {
		String st = "%E5%BC%A0%E4%B8%89%20%E5%A5%BD%E7%9A%84";
		try {
			System.out.println(URLDecoder.decode(st, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For "name=your_queue_name", indexOf("=") is 4, so substring(5) gives "your_queue_name";
	 * replace gives the same text here because "name=" occurs once.
	 */
	private static void compareSubStringTest() {
		String str = "name=your_queue_name";
		int count = 100000;
		subStringTest(count, str);
		replaceTest(count, str);
	}

	private static void replaceTest(int count, String str) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < count; i++) {
			str.replace("name=", "");
		}
		System.out.println(sw.elapsed(TimeUnit.MILLISECONDS));
	}

	private static void subStringTest(int count, String str) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < count; i++) {
			str.substring(str.indexOf("=") + 1);
		}
		System.out.println(sw.elapsed(TimeUnit.MILLISECONDS));

	}

	/**
	 * Each of the 100000 iterations splits the string's four "&"-separated fields into four
	 * pieces.
	 */
	private static void compareTest() {
		String str = "name=your_queue_name&opt=maxqueue&num=1000000000&auth=mypass123";
		int count = 100000;
		spiltByJdkSpilt(count, str, "&");
		spiltByGuavaSplitter(count, str, "&");
		spiltByStringTokenizer(count, str, "&");
	}

	public static void spiltByJdkSpilt(int count, String des, String parm) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		for (int i = 0; i < count; i++) {
			// String.split treats parm as a regular expression, not as literal text.
			des.split(parm);
		}
		System.out.println(sw.elapsed(TimeUnit.MILLISECONDS));
	}

	public static void spiltByGuavaSplitter(int count, String des, String parm) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		Splitter splitter = null;

		for (int i = 0; i < count; i++) {
			// A new Splitter is built on each pass, so its construction is part of the measured
			// time.
			splitter = Splitter.on(parm);
			splitter.splitToList(des);
		}
		System.out.println(sw.elapsed(TimeUnit.MILLISECONDS));
	}

	public static void spiltByStringTokenizer(int count, String des, String parm) {
		Stopwatch sw = Stopwatch.createUnstarted();
		sw.start();
		StringTokenizer st = null;

		for (int i = 0; i < count; i++) {
			// StringTokenizer treats each character of parm as a separate delimiter, and
			// hasMoreElements drives the loop until every token is consumed.
			st = new StringTokenizer(des, parm);
			while (st.hasMoreElements()) {
				st.nextToken();
			}
		}
		System.out.println(sw.elapsed(TimeUnit.MILLISECONDS));
	}

}
