/*
 * Names the keys of the httpmq.properties settings map. LevelInnerDB.startLevelDB reads datapath,
 * db_charset, db_cacheSize and db_writeBufferSize, and falls back to a default for each one that
 * is missing or empty.
 */
package com.calriza.httpmq.core;

/**
 * 指定httpmq.properties的字段
 */
public class InitParams {//@formatter:off

	/**
	 * http监听绑定的 ip
	 */
	public static final String listen_ip = "listen_ip";
	
	/**
	 * http监听绑定的port
	 */
	public static final String listen_port = "listen_port";
	
	/**
	 * 指定配置文件路径,配置文件名称
	 */
	public static final String config_file_addr = "config_file_addr";
	
	/**
	 * Directory for the LevelDB files; when it is unset, startLevelDB uses ./httpmq/data.
	 */
	public static final String datapath = "datapath";
	
	public static final String http_timeout = "http_timeout";
	
	public static final String cache_sync_disk = "cache_sync_disk";
	
	/**
	 * Parsed as an int byte count; a missing or non-numeric value gives 104857600 (100 MiB).
	 * db_writeBufferSize follows the same rule.
	 */
	public static final String db_cacheSize = "db_cacheSize";
	
	public static final String db_writeBufferSize = "db_writeBufferSize";
	
	/**
	 * Charset name for encoding keys and values; utf-8 is used when it is empty.
	 */
	public static final String db_charset = "db_charset";
	
	/**
	 * 访问密码，为空时不校验 auth
	 */
	public static final String password = "password";
	
	/**
	 * tcp监听绑定的port
	 */
	public static final String tcp_port = "tcp_port";
}
