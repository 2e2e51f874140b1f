/*
 * Calls remote models through KMBus against KassHost's local server. The tests cover a listener
 * callback, blocking calls made off the main thread, a stream result, a stream argument and ending
 * the session. Each test first logs in and writes a 10-byte public file, kmbus.txt.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovik.client.kmbus.KMBus;
import com.calrovik.client.kmbus.KMBusClientStreamManager;
import com.calrovik.utils.KHttpTools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote model calls on the stand-in through KMBus and Volley. */
@RunWith(RobolectricTestRunner.class)
public class KMBusTest {
	@Before
	public void session() throws Exception {
		KMBus.init(RuntimeEnvironment.getApplication());
		assertTrue(KMBus.createSession(KassHost.USER, KassHost.PASSWORD, KassHost.server()));
		KassHost.serverFile("public/kmbus.txt", "hello kass");
	}

	/** The stand-in's index page, which names the session's user. */
	private static String indexPage() throws Exception {
		// The session id is sent as a JSESSIONID cookie, so the page reflects that session.
		return KHttpTools.doRequestPost("http://" + KassHost.server() + "/", null,
				Collections.singletonMap("Cookie", "JSESSIONID=" + KMBus.getUserSessionId() + ";")).getResponseString();
	}

	@Test
	public void invokeWithListenerAndBlocking() throws Exception {
		AtomicReference<Object> answer = new AtomicReference<>();
		KMBus.invoke("PublicFileModel", "isFile", new Object[] { "/kmbus.txt" }, answer::set);
		// until keeps pumping the main looper while it waits for the listener.
		assertTrue(KassHost.until(() -> answer.get() != null, 20));
		assertEquals(Boolean.TRUE, answer.get());
		// invokeAsAsyn blocks until the answer arrives, so it runs through offMain; "hello kass"
		// is 10 bytes, hence 10L.
		assertEquals(10L, KassHost.offMain(() -> KMBus.invokeAsAsyn("PublicFileModel", "getFileSize", new Object[] { "/kmbus.txt" })));
	}

	@Test
	public void streamResultAndStreamArgument() throws Exception {
		// A download token for the file is exchanged for an InputStream of its contents.
		String token = (String) KassHost.offMain(() -> KMBus.invokeAsAsyn("PublicFileModel", "acquireDownloadToken", new Object[] { "/kmbus.txt", "" }));
		InputStream result = (InputStream) KassHost.offMain(() -> KMBus.invokeAsAsyn("KFSModel", "KFS_DownloadTokenData", new Object[] { token }));
		assertEquals("hello kass", new String(result.readAllBytes(), StandardCharsets.UTF_8));

		// an InputStream argument goes up on its own request; the call carries its stream id
		Object[] args = { new ByteArrayInputStream("sent up".getBytes(StandardCharsets.UTF_8)) };
		// KMBus replaces the stream in the args array with its stream id, so isFile receives an id
		// instead of a path and is answered false.
		assertEquals(Boolean.FALSE, KassHost.offMain(() -> KMBus.invokeAsAsyn("PublicFileModel", "isFile", args)));
		assertTrue(KMBusClientStreamManager.isStreamId(args[0]));
		String streamId = (String) args[0];
		String uploaded = "";
		// The upload runs on its own, so the server is polled up to 50 times, 100 ms apart, for
		// the bytes stored under that id.
		for (int i = 0; i < 50 && !uploaded.equals("sent up"); i++, Thread.sleep(100)) {
			uploaded = KHttpTools.doRequestPost("http://" + KassHost.server() + "/kass/basic/main/kmbus/action_download_inputstream.jsp",
					Collections.singletonMap("Pk_StreamId", streamId)).getResponseString();
		}
		assertEquals("sent up", uploaded);
	}

	@Test
	public void closeSessionEndsItOnTheServer() throws Exception {
		assertTrue(indexPage().contains("session of " + KassHost.USER));
		// After closeSession, the same cookie no longer names a session on the server.
		KMBus.closeSession();
		assertTrue(indexPage().contains("no session"));
	}
}
