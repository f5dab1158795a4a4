/*
 * Enum with the two HTTP methods POST and GET.
 */
package com.calriza.tcpHttpServer;

public enum RequestType {
	POST,GET
}
