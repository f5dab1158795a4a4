/*
 * Sends one HTTP request with HttpURLConnection and returns its body. sendGet appends the
 * parameters to the URL and sends no body, so the connection stays a GET; sendPost writes them as
 * a UTF-8 form body. The body is then read whole and decoded.
 */
package com.calriza.httpmq.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET and POST that return the response body, read in the charset its Content-Type
 * names, else as UTF-8. A failed request throws UncheckedIOException.
 */
public class HttpRequest {

	public static String sendGet(String url, String param) {
		// The parameters are appended as given, without encoding; an empty param leaves a trailing
		// "?".
		return send(url + "?" + param, null);
	}

	public static String sendPost(String url, String param) {
		return send(url, param);
	}

	private static String send(String url, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				// String.valueOf turns a missing Content-Type into "null", which has no charset=
				// and so falls back to UTF-8. "text/plain;charset=GBK" yields index+8, giving
				// "GBK".
				String type = String.valueOf(conn.getContentType());
				int charset = type.indexOf("charset=");
				return body.toString(charset < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(charset + 8).trim()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(url, e);
		}
	}
}
