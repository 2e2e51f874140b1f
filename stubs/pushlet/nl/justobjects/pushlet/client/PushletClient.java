/*
 * Stand-in for the Pushlet library's client (nl.justobjects.pushlet.client.PushletClient), which no
 * package registry serves. Written from this app's calls alone, it speaks a small protocol of its
 * own with the stand-in Kass server (stubs/server): each call is a GET of the pushlet address with
 * p_event (join, listen, subscribe, unsubscribe, leave) and the p_id that join answered. The answer
 * to listen stays open and carries one event a line, its fields form-encoded
 * (p_event=data for a published event, p_event=hb for a heartbeat).
 */
package nl.justobjects.pushlet.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.justobjects.pushlet.core.Event;

public class PushletClient {
	private static final int LISTEN_READ_TIMEOUT = 60000; // the server sends a heartbeat well within it

	private final String pushletUrl;
	private String clientId = "";
	private volatile boolean listening = false;
	private volatile HttpURLConnection listenConnection = null;

	public PushletClient(String url) {
		pushletUrl = url;
	}

	public void join() throws IOException {
		clientId = call("join", "");
	}

	/** Opens the event stream and reads it on a thread of its own. */
	public void listen(final PushletClientListener listener, String mode) throws IOException {
		final HttpURLConnection conn = open("listen", "&p_mode=" + encode(mode));
		conn.setReadTimeout(LISTEN_READ_TIMEOUT);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			String error = readAll(conn.getErrorStream());
			conn.disconnect();
			listener.onError(error);
			return;
		}
		listenConnection = conn;
		listening = true;
		new Thread(new Runnable() {
			public void run() {
				receive(conn, listener);
			}
		}, "pushlet-listen").start();
	}

	public void subscribe(String subject) throws IOException {
		call("subscribe", "&p_subject=" + encode(subject));
	}

	public void unsubscribe() throws IOException {
		call("unsubscribe", "");
	}

	public void stopListen() {
		listening = false;
		HttpURLConnection conn = listenConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void leave() throws IOException {
		call("leave", "");
	}

	private void receive(HttpURLConnection conn, PushletClientListener listener) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				Event event = new Event(decodeFields(line));
				if ("data".equals(event.getField("p_event"))) {
					listener.onData(event);
				} else if ("hb".equals(event.getField("p_event"))) {
					listener.onHeartbeat(event);
				}
			}
		} catch (IOException e) {
			// a stream cut off counts as ended
		}
		if (listening) {
			listening = false;
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("p_event", "abort");
			listener.onAbort(new Event(fields));
		}
	}

	private HttpURLConnection open(String event, String arguments) throws IOException {
		String url = pushletUrl + "?p_event=" + event + "&p_id=" + encode(clientId) + arguments;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn;
	}

	/** One request and its answer's text; an error answer throws. */
	private String call(String event, String arguments) throws IOException {
		HttpURLConnection conn = open(event, arguments);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("pushlet " + event + ": " + conn.getResponseCode() + " " + readAll(conn.getErrorStream()));
			}
			return readAll(conn.getInputStream()).trim();
		} finally {
			conn.disconnect();
		}
	}

	private static Map<String, String> decodeFields(String line) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : line.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
