/*
 * Starts the queue server from a settings map. launch merges the properties file with the command
 * line and calls embeded, which copies the settings into params. embeded then opens the
 * LevelInnerDB store, loads every stored queue into a fresh shared cache, and lets serve hand
 * store, cache and timeout to the HTTP and TCP listeners. status moves from STOP to STARTING to
 * RUNNING, and back to STOP when any start step throws. getAuth, isAuthMode and getListenIp read
 * params at call time, so a password changed by updateInitPara counts from the next call on.
 */
package com.calriza;

import com.google.common.base.Strings;
import com.calriza.httpmq.core.HttpMQBean;
import com.calriza.httpmq.core.InitParams;
import com.calriza.httpmq.core.LevelInnerDB;
import com.calriza.httpmq.http.HttpServerAPI;
import com.calriza.httpmq.http.ServerStatus;
import com.calriza.httpmq.net.TcpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The queue server: opens the LevelDB store, loads the queue cache, and serves the commands over
 * HTTP (JDK HttpServer on listen_port) and over the line-based TCP protocol (on tcp_port).
 */
public class MQServer {

	/**
	 * Each row is an option name and its help text. buildOptions turns every row into an option
	 * that takes one argument, and getCurrentInitPara prints the value of every row's key, so one
	 * new row makes a setting both parseable and printable.
	 */
	private static final String[][] SETTINGS = {//@formatter:off
		{InitParams.listen_ip, "IP the HTTP listener binds (default: every interface)"},
		{InitParams.listen_port, "HTTP port (default 1218)"},
		{InitParams.tcp_port, "TCP port (default 1219)"},
		{InitParams.config_file_addr, "properties file to read the settings from"},
		{InitParams.datapath, "LevelDB data folder (default ./httpmq/data)"},
		{InitParams.password, "password checked against auth= (default: none, auth off)"},
		{InitParams.http_timeout, "idle timeout of the TCP sockets in ms (default 0: never)"},
		{InitParams.cache_sync_disk, "cache_sync_disk setting"},
		{InitParams.db_cacheSize, "LevelDB cache size in bytes (default 104857600)"},
		{InitParams.db_writeBufferSize, "LevelDB write buffer size in bytes (default 104857600)"},
		{InitParams.db_charset, "charset of the stored text (default utf-8)"}};//@formatter:on

	/**
	 * A concurrent map, so updateInitPara can write while other threads read the getters without a
	 * lock; settings from launch or addInitParams all end up here.
	 */
	protected final Map<String, String> params = new ConcurrentHashMap<String, String>();
	/**
	 * Both db and cache stay null until embeded runs; subclasses that override serve receive them
	 * through these protected fields.
	 */
	protected LevelInnerDB db = null;
	protected ConcurrentMap<String, HttpMQBean> cache = null;
	private HttpServerAPI http = null;
	/**
	 * Volatile, so a thread calling isRunning sees the value written by embeded or stop on another
	 * thread.
	 */
	private volatile ServerStatus status = ServerStatus.STOP;
	/**
	 * Set only by launch, so a server started through embeded alone (as the tests do) never calls
	 * System.exit on stop.
	 */
	private boolean exitOnStop = false;

	public static void main(String[] args) {
		launch(new MQServer(), args);
	}

	/**
	 * Starts the server from command-line options and, when config_file_addr names one, a
	 * properties file; command-line values win over the file.
	 */
	protected static void launch(MQServer server, String[] args) {
		Options opts = buildOptions();
		Map<String, String> settings = new LinkedHashMap<String, String>();
		try {
			CommandLine cl = new DefaultParser().parse(opts, args);
			if (cl.hasOption("h")) {
				new HelpFormatter().printHelp("java -cp httpmq.jar " + server.getClass().getName(), opts);
				return;
			}
			// The file is read first and the command-line loop below overwrites its keys: a file
			// with listen_port=1 and -listen_port 8080 ends with 8080. File values are trimmed;
			// command-line values are not.
			String file = cl.getOptionValue(InitParams.config_file_addr);
			if (!Strings.isNullOrEmpty(file)) {
				Properties props = new Properties();
				try (InputStream in = new FileInputStream(file)) {
					// The reader is explicitly UTF-8, so non-ASCII values in the file are read as
					// UTF-8 text rather than in Properties' stream default.
					props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
				for (String key : props.stringPropertyNames()) {
					settings.put(key, props.getProperty(key).trim());
				}
			}
			for (Option o : cl.getOptions()) {
				settings.put(o.getOpt(), o.getValue());
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			new HelpFormatter().printHelp("java -cp httpmq.jar " + server.getClass().getName(), opts);
			System.exit(1);
		}
		server.exitOnStop = true;
		// embeded's IllegalStateException is not caught here, so a failed start ends main with
		// that exception.
		server.embeded(settings);
	}

	public static Options buildOptions() {
		Options opts = new Options();
		opts.addOption("h", "help", false, "print this help");
		for (String[] setting : SETTINGS) {
			opts.addOption(setting[0], true, setting[1]);
		}
		return opts;
	}

	/**
	 * Returns this so several settings can be chained before embeded().
	 */
	public MQServer addInitParams(String key, String value) {
		params.put(key, value);
		return this;
	}

	public void embeded() {
		embeded(params);
	}

	public void embeded(Map<String, String> initParams) {
		// embeded() passes params itself, and this identity check keeps the map from being copied
		// into itself.
		if (initParams != params) {
			params.putAll(initParams);
		}
		try {
			status = ServerStatus.STARTING;
			// The order matters: the store must be open before the cache is loaded from it, and
			// serve needs both.
			db = new LevelInnerDB().startLevelDB(params);
			cache = new ConcurrentHashMap<String, HttpMQBean>();
			db.load(cache);
			// Defaults are a 0 timeout, HTTP 1218 and TCP 1219. A non-numeric value makes intParam
			// throw NumberFormatException, which the catch below turns into IllegalStateException.
			serve(intParam(InitParams.http_timeout, 0), intParam(InitParams.listen_port, 1218),
					intParam(InitParams.tcp_port, 1219));
			status = ServerStatus.RUNNING;
		} catch (Exception e) {
			status = ServerStatus.STOP;
			throw new IllegalStateException("HttpMQ failed to start", e);
		}
	}

	/**
	 * Serves HTTP through the JDK HttpServer and TCP through TcpServer on a thread of its own.
	 */
	protected void serve(int timeout, int httpPort, int tcpPort) throws Exception {
		// The HTTP listener is started on the calling thread, while TcpServer.monitor runs on a
		// new thread named httpmq-tcp, so serve does not wait on it.
		http = new HttpServerAPI(this, db, cache, timeout);
		http.monitor(httpPort);
		TcpServer tcp = new TcpServer(this, db, cache, timeout, tcpPort);
		new Thread(tcp::monitor, "httpmq-tcp").start();
	}

	/**
	 * Null or empty falls back to the default, and other values are trimmed before parsing: " 8080
	 * " gives 8080.
	 */
	protected int intParam(String key, int defaultValue) {
		String v = params.get(key);
		return Strings.isNullOrEmpty(v) ? defaultValue : Integer.parseInt(v.trim());
	}

	public String getListenIp() {
		return params.get(InitParams.listen_ip);
	}

	/**
	 * Despite its name, this returns the current ServerStatus, not a boolean.
	 */
	public ServerStatus isRunning() {
		return status;
	}

	/**
	 * Auth is on only for a non-null, non-empty password, so updateInitPara("", 1) turns it off.
	 */
	public boolean isAuthMode() {
		return !Strings.isNullOrEmpty(params.get(InitParams.password));
	}

	public String getAuth() {
		return params.get(InitParams.password);
	}

	/**
	 * Stops on a thread of its own, so the request that asked for the stop still gets its reply.
	 */
	public void stop() {
		// status is set before the closing thread starts, so isRunning reports STOP as soon as
		// stop returns, while the listener and store are still closing. http is null if serve
		// never ran.
		status = ServerStatus.STOP;
		new Thread(() -> {
			if (http != null) {
				http.stop();
			}
			db.close();
			System.out.println("HttpMQ stopped");
			if (exitOnStop) {
				System.exit(0);
			}
		}, "httpmq-stop").start();
	}

	/**
	 * n = 1: password (empty turns auth mode off), 2: http_timeout, 3: cache_sync_disk.
	 */
	public void updateInitPara(String value, int n) {
		// Any n other than 1, 2 or 3 maps to null and changes nothing. The value is stored as
		// given and is only parsed when intParam later reads it.
		String key = n == 1 ? InitParams.password : n == 2 ? InitParams.http_timeout : n == 3 ? InitParams.cache_sync_disk : null;
		if (key != null) {
			params.put(key, value);
		}
	}

	public void getCurrentInitPara() {
		for (String[] setting : SETTINGS) {
			// Unset keys print as key= with an empty value.
			System.out.println(setting[0] + "=" + Strings.nullToEmpty(params.get(setting[0])));
		}
	}
}
