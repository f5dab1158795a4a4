/*
 * Exercises the timed cache by storing entries with a three-second lifetime, then printing size
 * and lookups before and after that lifetime passes.
 */
package com.calriza.testcase;

import com.calriza.httpmq.cache.Cache;

import java.util.concurrent.TimeUnit;

public class CacheTestCase {

	public static void main(String[] args) throws Exception {
		Cache<String, String> dc = Cache.builder();
		dc.put("key", "value", 3, TimeUnit.SECONDS);
		System.out.println(dc.size());
		System.out.println(dc.get("key"));
		// Sleeping four seconds outlasts the three-second lifetime, so the second pair of
		// printouts shows the state after it.
		Thread.sleep(4000);
		System.out.println(dc.size());
		System.out.println(dc.get("key"));
		dc.destory();
		Cache<Integer, String> cache = new Cache<Integer, String>();
		cache.put(1, "aaaa", 3, TimeUnit.SECONDS);
		// The same key is stored twice, and the reads come two and four seconds after this second
		// put.
		cache.put(1, "bbbb", 3, TimeUnit.SECONDS);
		System.out.println(Integer.MAX_VALUE);
		Thread.sleep(2000);
		String str = cache.get(1);
		System.out.println(str);
		Thread.sleep(2000);
		String str1 = cache.get(1);
		System.out.println(str1);

	}
}
