/*
 * Reads from the channel until the header block and the Content-Length bytes of body have arrived,
 * then splits the request line into a path and a query and collects the parameters. getUrl and
 * getParameter return those results, and close clears the key's reusable buffer for the next
 * request.
 */
package com.calriza.tcpHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request read from the key's non-blocking SocketChannel. Parameters come from the query
 * string and from a POST's form body, exactly as sent (not URL-decoded).
 */
public class HttpServletRequest {

	private static final long READ_TIMEOUT_MS = 5000;

	private final SelectionKey key;
	private final Map<String, String> params = new HashMap<String, String>();
	private String url = "";

	/**
	 * Throws IOException, after closing the channel, when the client closed it before sending a
	 * whole request.
	 */
	public HttpServletRequest(SelectionKey key) throws IOException {
		this.key = key;
		SocketChannel channel = (SocketChannel) key.channel();
		// The buffer attached to the key is reused when there is one; otherwise a 1 KB buffer is
		// allocated for this request.
		ByteBuffer buffer = key.attachment() instanceof ByteBuffer ? (ByteBuffer) key.attachment() : ByteBuffer.allocate(1024);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The deadline is only checked when a read returns zero bytes, so a client that keeps
		// sending is not cut off by it.
		long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
		int headerEnd = -1;
		int length = 0;
		// Loops until the headers are found and raw holds the headers plus the body. With
		// headerEnd 80 and Content-Length 15, it reads until raw has 95 bytes.
		while (headerEnd < 0 || raw.size() < headerEnd + length) {
			buffer.clear();
			int n = channel.read(buffer);
			if (n < 0 || (n == 0 && System.currentTimeMillis() > deadline)) {
				key.cancel();
				channel.close();
				throw new IOException("connection closed before a whole request was read");
			}
			if (n == 0) {
				Thread.onSpinWait();
				continue;
			}
			raw.write(buffer.array(), 0, n);
			if (headerEnd < 0) {
				// ISO-8859-1 maps every byte to one char, so indexes in this text equal byte
				// offsets, and headerEnd can later be used as a byte offset into raw.
				String text = raw.toString(StandardCharsets.ISO_8859_1);
				int end = text.indexOf("\r\n\r\n");
				if (end >= 0) {
					headerEnd = end + 4;
					// Without a Content-Length header the length is 0, so the loop ends right at
					// the blank line.
					length = contentLength(text.substring(0, end));
				}
			}
		}
		String text = raw.toString(StandardCharsets.UTF_8);
		String head = text.substring(0, text.indexOf("\r\n"));
		String[] requestLine = head.split(" ");
		// A request line with no target is treated as "/".
		String target = requestLine.length > 1 ? requestLine[1] : "/";
		int q = target.indexOf('?');
		url = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			parse(target.substring(q + 1));
		}
		if ("POST".equalsIgnoreCase(requestLine[0])) {
			// The body is cut from the raw bytes at headerEnd for length bytes, so multi-byte
			// UTF-8 in the headers does not shift it.
			parse(new String(raw.toByteArray(), headerEnd, length, StandardCharsets.UTF_8));
		}
	}

	private static int contentLength(String headers) {
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && "Content-Length".equalsIgnoreCase(line.substring(0, colon).trim())) {
				return Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		return 0;
	}

	private void parse(String query) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs with no '=' or an empty name are skipped. A later pair of the same name
			// overwrites an earlier one, so POST body values replace query values.
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	/**
	 * The path of the request, without the query.
	 */
	public String getUrl() {
		return url;
	}

	public void close() {
		if (key.attachment() instanceof ByteBuffer) {
			((ByteBuffer) key.attachment()).clear();
		}
	}
}
