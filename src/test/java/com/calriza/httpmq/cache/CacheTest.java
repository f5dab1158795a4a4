/*
 * Checks Cache expiry timing, size counting and replacement of an entry by a second put with the
 * same key.
 */
package com.calriza.httpmq.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CacheTest {

	@Test
	public void entriesExpireAndAPutReplacesValueAndLifetime() throws Exception {
		Cache<String, String> cache = Cache.builder();
		cache.put("short", "a", 100, TimeUnit.MILLISECONDS);
		cache.put("long", "b", 100, TimeUnit.MILLISECONDS);
		// The second put of "long" replaces both value and lifetime, so size stays 2 and "long"
		// outlives "short".
		cache.put("long", "c", 600, TimeUnit.MILLISECONDS);
		assertEquals(2, cache.size());
		assertEquals("c", cache.get("long"));
		Thread.sleep(300);
		assertNull(cache.get("short"));
		assertEquals("c", cache.get("long"));
		// By now the expired "short" no longer counts. After 800 ms in all, "long" has expired
		// too.
		assertEquals(1, cache.size());
		Thread.sleep(500);
		assertNull(cache.get("long"));
		assertEquals(0, cache.size());
		assertNull(cache.get("never"));
	}
}
