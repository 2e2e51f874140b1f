/*
 * Plain JUnit tests with no Robolectric runner. They pin down the outputs of KWJsonTools,
 * JsonResponse, KStringTools and KMBusSerialize, including their edge cases: empty or unparsable
 * JSON gives null, a null array gives "[]", and null or empty input to the serialiser gives "" or
 * null. The KMBusSerialize test round-trips a request and a response and expects a refusal for an
 * answer holding a java.io class.
 */
package com.calrovik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrovik.client.kmbus.KMBusInvokeRequest;
import com.calrovik.client.kmbus.KMBusInvokeResponse;
import com.calrovik.client.kmbus.KMBusSerialize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The JSON, string and serialising helpers, on Android's own org.json. */
public class JsonAndStringToolsTest {
	@Test
	public void jsonToolsBothWays() {
		String json = KWJsonTools.Array2Json(new String[] { "a", "b" });
		assertEquals("[\"a\",\"b\"]", json);
		assertArrayEquals(new String[] { "a", "b" }, KWJsonTools.Json2Array(json));
		// Both an empty array and unparsable text give null, not an empty array.
		assertNull(KWJsonTools.Json2Array("[]"));
		assertNull(KWJsonTools.Json2Array("not json"));
		assertEquals("[]", KWJsonTools.Array2Json(null));

		Map<?, ?> map = KWJsonTools.Json2Map(KWJsonTools.Map2Json(Collections.singletonMap("k", "v")));
		assertEquals(Collections.singletonMap("k", "v"), map);
		// An empty object also gives null, not an empty map.
		assertNull(KWJsonTools.Json2Map("{}"));
	}

	@Test
	public void jsonResponseKeepsArraysAndRunsItsSample() throws Exception {
		JsonResponse response = new JsonResponse();
		response.put("strings", new String[] { "1", "2" });
		response.put("rows", new String[][] { { "1.1", "2.1" }, { "1.2", "2.2" } });
		response.put("none", null);
		JsonResponse read = new JsonResponse(response.toString());
		// A String[] and a String[][] both survive toString and parsing back.
		assertArrayEquals(new String[] { "1", "2" }, read.getArray("strings"));
		assertArrayEquals(new String[][] { { "1.1", "2.1" }, { "1.2", "2.2" } }, read.getArrays("rows"));
		// A value put as null reads back as the empty string.
		assertEquals("", read.getString("none"));
		try {
			// put must throw for a type it does not support, such as Double.
			response.put("double", 1.5);
			throw new AssertionError("a Double must be refused");
		} catch (Exception e) {
			assertEquals("Without the support of the data type.", e.getMessage());
		}

		// main prints to System.out. Output is redirected to a buffer for the call and restored in
		// finally, so later tests print normally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JsonResponse.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("23", printed.toString("UTF-8").trim());
	}

	@Test
	public void stringPathAndBooleanRules() {
		// getName accepts backslashes and ignores one trailing slash: "a/b/" gives "b", and "/"
		// gives "".
		assertEquals("c.txt", KStringTools.getName("a\\b\\c.txt"));
		assertEquals("b", KStringTools.getName("a/b/"));
		assertEquals("", KStringTools.getName("/"));
		// parsePath turns backslashes into slashes, collapses repeats and drops a trailing slash
		// but keeps a leading one. For example, "//x///y/" gives "/x/y".
		assertEquals("a/b", KStringTools.parsePath("a\\\\b\\"));
		assertEquals("/x/y", KStringTools.parsePath("//x///y/"));
		// The parent of a top-level name is the root "/". A name with no slash has the parent "",
		// and null gives null.
		assertEquals("/", KStringTools.getParentPath("/a"));
		assertEquals("a/b", KStringTools.getParentPath("a//b//c"));
		assertEquals("", KStringTools.getParentPath("name"));
		assertNull(KStringTools.getParentPath(null));
		// toBoolean trims and ignores case. An unrecognised non-empty value such as "yes" gives
		// false even with a default of true, while "" falls back to the default.
		assertTrue(KStringTools.toBoolean(" TRUE "));
		assertFalse(KStringTools.toBoolean("yes", true));
		assertTrue(KStringTools.toBoolean("", true));
		assertTrue(KStringTools.getRandomId().matches("[a-z]{16}"));
	}

	@Test
	public void remoteCallAndAnswerRoundTrip() throws Exception {
		KMBusInvokeRequest request = KMBusSerialize.decodeRequest(KMBusSerialize.encodeRequest(
				new KMBusInvokeRequest("PublicFileModel", "submitUploadToken", new Object[] { "token", "/路径.txt", true, 7L })));
		assertEquals("PublicFileModel", request.getModelId());
		assertEquals("submitUploadToken", request.getMethodName());
		// The parameters must keep their types (Boolean, Long) and the non-ASCII path.
		assertArrayEquals(new Object[] { "token", "/路径.txt", true, 7L }, request.getParameter());

		// the server sends the answer as UTF-8 bytes and the app reads it back that way
		String sent = KMBusSerialize.encodeResponse(new KMBusInvokeResponse("消息"));
		String received = new String(sent.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		// Decoding must give back exactly the text that was encoded, after the UTF-8 round trip.
		assertEquals("消息", KMBusSerialize.decodeResponse(received).getResponse());
		// an answer holding a class from outside KMBus, java.lang, java.util and java.math is refused
		try {
			KMBusSerialize.decodeResponse(KMBusSerialize.encodeResponse(new KMBusInvokeResponse(new File("answer.txt"))));
			fail("a java.io class must be refused");
		} catch (InvalidClassException e) {
			// classname names the class that decoding refused.
			assertEquals("java.io.File", e.classname);
		}

		// A null request encodes to "". Decoding "" or null gives null rather than throwing.
		assertEquals("", KMBusSerialize.encodeRequest(null));
		assertNull(KMBusSerialize.decodeRequest(""));
		assertNull(KMBusSerialize.decodeResponse(null));
	}
}
