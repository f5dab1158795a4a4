/*
 * Lists the status strings returned for put, get, view, reset, maxqueue, synctime, auth and
 * cleandb outcomes, plus a generic error and a missing-queue case. Each value repeats its field
 * name except HTTPSQS_VIEW_ERROR.
 */
package com.calriza.httpmq.core;

public class Result {//@formatter:off

	public static final String HTTPSQS_PUT_OK = "HTTPSQS_PUT_OK";

	public static final String HTTPSQS_PUT_ERROR = "HTTPSQS_PUT_ERROR";

	public static final String HTTPSQS_PUT_END = "HTTPSQS_PUT_END";

	public static final String HTTPSQS_GET_END = "HTTPSQS_GET_END";

	public static final String HTTPSQS_GET_ERROR = "HTTPSQS_GET_ERROR";

	public static final String HTTPSQS_GET_OUT_OF_DATA = "HTTPSQS_GET_OUT_OF_DATA";

	public static final String HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH = "HTTPSQS_GET_EXCLUDE_QUEUE_LENGTH";

	/**
	 * The literal value, not the field name, is what gets sent, so any client matching this status
	 * has to compare against "HTTPSQS_VIEWE_ERROR".
	 */
	public static final String HTTPSQS_VIEW_ERROR = "HTTPSQS_VIEWE_ERROR";

	public static final String HTTPSQS_RESET_OK = "HTTPSQS_RESET_OK";

	public static final String HTTPSQS_RESET_ERROR = "HTTPSQS_RESET_ERROR";

	public static final String HTTPSQS_MAXQUEUE_OK = "HTTPSQS_MAXQUEUE_OK";

	public static final String HTTPSQS_MAXQUEUE_CANCEL = "HTTPSQS_MAXQUEUE_CANCEL";

	public static final String HTTPSQS_SYNCTIME_OK = "HTTPSQS_SYNCTIME_OK";

	public static final String HTTPSQS_SYNCTIME_CANCEL = "HTTPSQS_SYNCTIME_CANCEL";

	public static final String HTTPSQS_AUTH_FAILED = "HTTPSQS_AUTH_FAILED";

	public static final String HTTPSQS_ERROR = "HTTPSQS_ERROR";

	/**
	 * put/get某个不存在的队列时
	 */
	public static final String HTTPSQS_NOT_EXIST = "HTTPSQS_NOT_EXIST";

	/**
	 * Pairs with the boolean returned by LevelInnerDB.cleanAllDBInfo, one constant for success and
	 * one for failure.
	 */
	public static final String HTTPSQS_CLEAN_DB_OK = "HTTPSQS_CLEAN_DB_OK";

	public static final String HTTPSQS_CLEAN_DB_ERROR = "HTTPSQS_CLEAN_DB_ERROR";

}
