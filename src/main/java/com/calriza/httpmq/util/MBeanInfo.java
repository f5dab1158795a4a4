/*
 * Reads heap and non-heap usage from the platform MemoryMXBean and formats each as used, committed
 * and max in whole megabytes.
 */
package com.calriza.httpmq.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * The answer of opt=info: the JVM's memory on one line.
 */
public class MBeanInfo {

	public static String print() {
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		return "heap " + usage(memory.getHeapMemoryUsage()) + "; non-heap " + usage(memory.getNonHeapMemoryUsage());
	}

	private static String usage(MemoryUsage u) {
		// getMax is negative when the JVM sets no limit; that case prints "undefined".
		return "used=" + mb(u.getUsed()) + ", committed=" + mb(u.getCommitted()) + ", max="
				+ (u.getMax() < 0 ? "undefined" : mb(u.getMax()));
	}

	private static String mb(long bytes) {
		// Integer division truncates: 1572864 bytes prints as 1MB.
		return bytes / (1024 * 1024) + "MB";
	}
}
