package com.calriza.tcpHttpServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply to one HttpServletRequest: println collects the lines of a text/plain UTF-8 body, and
 * pushToClient writes it to the key's SocketChannel.
 */
public class HttpServletResponse {

	private final SelectionKey key;
	private final List<String> lines = new ArrayList<String>();

	public HttpServletResponse(SelectionKey key) {
		this.key = key;
	}

	public void println(String line) {
		lines.add(line);
	}

	/**
	 * The lines are joined by "\r\n", with none after the last, so a one-line reply is the bare
	 * result, as the JDK HttpServer handlers send it.
	 */
	public void pushToClient(int code) throws IOException {
		byte[] body = String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: text/plain;charset=UTF-8\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		ByteBuffer out = ByteBuffer.allocate(head.length() + body.length);
		out.put(head.getBytes(StandardCharsets.ISO_8859_1)).put(body).flip();
		SocketChannel channel = (SocketChannel) key.channel();
		while (out.hasRemaining()) {
			if (channel.write(out) == 0) {
				Thread.onSpinWait();
			}
		}
	}

	public void close() throws IOException {
		key.cancel();
		key.channel().close();
	}
}
