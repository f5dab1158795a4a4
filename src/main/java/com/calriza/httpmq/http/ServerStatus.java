/*
 * The three lifecycle states of the queue server: running, stopped, or starting.
 */
package com.calriza.httpmq.http;

public enum ServerStatus {
	RUNNING,
	STOP,
	STARTING
}
