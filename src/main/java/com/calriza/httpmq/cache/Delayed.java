/*
 * Declares a contract for items that report their remaining delay in a requested time unit and can
 * be ordered against each other.
 */
package com.calriza.httpmq.cache;

import java.util.concurrent.TimeUnit;

public interface Delayed extends Comparable<Delayed> {

	long getDelay(TimeUnit unit);
}
