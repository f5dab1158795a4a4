package com.calriza.httpmq.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Key-value cache whose entries expire after the lifetime given to put. An expired entry is
 * dropped when it is next read or counted, so the cache runs no thread of its own.
 */
public class Cache<K, V> {

	private final ConcurrentMap<K, Entry<V>> map = new ConcurrentHashMap<K, Entry<V>>();

	public static <K, V> Cache<K, V> builder() {
		return new Cache<K, V>();
	}

	/**
	 * A second put of the same key replaces the value and its lifetime.
	 */
	public void put(K key, V value, long time, TimeUnit unit) {
		map.put(key, new Entry<V>(value, System.nanoTime() + unit.toNanos(time)));
	}

	public V get(K key) {
		Entry<V> e = map.get(key);
		if (e == null) {
			return null;
		}
		if (e.getDelay(TimeUnit.NANOSECONDS) <= 0) {
			map.remove(key, e);
			return null;
		}
		return e.value;
	}

	public int size() {
		map.values().removeIf(e -> e.getDelay(TimeUnit.NANOSECONDS) <= 0);
		return map.size();
	}

	public void destory() {
		map.clear();
	}

	private static class Entry<V> implements Delayed {
		private final V value;
		private final long expireAt;

		Entry(V value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return unit.convert(expireAt - System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		@Override
		public int compareTo(Delayed o) {
			return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
		}
	}
}
