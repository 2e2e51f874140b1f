/*
 * Tests KHttpTools against a JDK HttpServer that the class starts once on loopback, on a port the
 * system picks. One handler stores each request body in lastBody and answers according to the
 * path. The tests compare what the server received, through lastBody, or what it sent back.
 * lastBody is volatile because the handler runs on server threads while the tests read it on the
 * test thread.
 */
package com.calrovik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** KHttpTools against a local server that keeps each request body and answers /echo, /fail or /slow. */
public class KHttpToolsTest {
	private static HttpServer server;
	private static volatile String lastBody;

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The body is read before any answer, so requests to /fail and /slow also update
			// lastBody.
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/slow")) { // half the body, a pause, then the rest
				// The header announces 10 bytes, but only 5 arrive before the one-second pause.
				exchange.sendResponseHeaders(200, 10);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("12345".getBytes(StandardCharsets.UTF_8));
					out.flush();
					Thread.sleep(1000);
					out.write("67890".getBytes(StandardCharsets.UTF_8));
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared.
					Thread.currentThread().interrupt();
				}
				return;
			}
			boolean fail = exchange.getRequestURI().getPath().equals("/fail");
			// /echo and any other path send the request body back. /fail answers 500 with a fixed
			// text.
			byte[] answer = (fail ? "broken here" : lastBody).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String url(String host, String path) {
		return "http://" + host + ":" + server.getAddress().getPort() + path;
	}

	@Test
	public void formPostSendsEncodedPairsAndDropsEmptyOnes() throws Exception {
		// LinkedHashMap keeps insertion order, so the expected body has a fixed order.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("a", "1");
		params.put("empty", "");
		params.put("c d", "é&");
		KHttpTools.KHttpConn conn = KHttpTools.doRequestPost(url("127.0.0.1", "/echo"), params);
		assertEquals(200, conn.getResponseCode());
		// "empty" is dropped. "c d" becomes "c+d", and "é&" becomes the UTF-8 bytes C3 A9 followed
		// by %26.
		assertEquals("a=1&c+d=%C3%A9%26", conn.getResponseString());

		KHttpTools.KHttpConn failed = KHttpTools.doRequestPost(url("127.0.0.1", "/fail"), params);
		assertEquals(500, failed.getResponseCode());
		assertEquals("broken here", failed.getResponseString());

		// a body cut off by the read timeout is not handed out later as if whole
		KHttpTools.KHttpConn slow = KHttpTools.doRequestPost(url("127.0.0.1", "/slow"), null, null, 15000, 300);
		assertNull(slow.getResponseString());
		Thread.sleep(1500);
		assertNull(slow.getResponseString());
	}

	@Test
	public void uploadStreamSendsOneBinPartAndThrowsWithErrorBody() throws Exception {
		KHttpTools.doUploadStream(url("127.0.0.1", "/echo"), new ByteArrayInputStream("file bytes".getBytes(StandardCharsets.UTF_8)));
		// (?s) lets .* span the part's other header lines. The body starts with CRLF, and the
		// boundary is 16 lowercase letters. The backreference \1 requires the closing delimiter to
		// use the same boundary as the opening one.
		assertTrue(lastBody, lastBody.matches("(?s)\r\n--([a-z]{16})\r\nContent-Disposition:form-data;name=\"bin\";filename=\"myfile\"\r\n.*\r\n\r\nfile bytes\r\n--\\1--\r\n"));
		try {
			KHttpTools.doUploadStream(url("127.0.0.1", "/fail"), new ByteArrayInputStream(new byte[3]));
			fail("an error answer must throw");
		} catch (IOException e) {
			// The message carries both the status code and the error body.
			assertEquals("Http response code=500, Error=broken here", e.getMessage());
		}
	}

	@Test
	public void redirectReplacesTheServerAddress() throws Exception {
		// The name is registered in mixed case and used in lower case, so the match must ignore
		// case. The reserved .invalid domain never resolves, so the request can only reach the
		// server if the redirect was applied.
		KHttpTools.setDefaultRedirectIp("Kass.Invalid", "127.0.0.1");
		KHttpTools.KHttpConn conn = KHttpTools.doRequestPost(url("kass.invalid", "/echo"), Collections.singletonMap("x", "1"));
		assertEquals("x=1", conn.getResponseString());
	}
}
