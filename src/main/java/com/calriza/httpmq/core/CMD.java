/*
 * Holds the command names as string constants, and each constant's value is spelled exactly like
 * its field name.
 */
package com.calriza.httpmq.core;

/**
 * These are compile-time constants with literal values, so they can serve as case labels in a
 * switch over a String.
 */
public class CMD {//@formatter:off

	public static final String put = "put";
	public static final String get = "get";
	public static final String reset = "reset";
	public static final String view = "view";
	public static final String synctime = "synctime";
	public static final String maxqueue = "maxqueue";
	public static final String status = "status";
	public static final String status_json = "status_json";
	public static final String status_xml = "status_xml";
	public static final String listqueue = "listqueue";
	public static final String listqueue_xml = "listqueue_xml";
	public static final String info = "info";
	
	/**
	 * 清理所有数据
	 */
	public static final String cleandb = "cleandb";
	
	/**
	 * 安全关闭httpmq程序
	 */
	public static final String stop = "stop";
	
}
