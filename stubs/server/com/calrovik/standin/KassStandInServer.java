/*
 * Stand-in for the Kass server that the app is a client of (the real one can't be had here).
 * It serves on 127.0.0.1 what the app calls: KMBus sessions, remote model calls (KassModels),
 * stream upload and download, a token's file transfer, the index page, the pushlet protocol of the
 * Pushlet replacement in stubs/pushlet, and a form to post a message (stand-in only).
 * Plain sockets, so that response headers go out exactly as written (KMBusSessionId).
 *
 * Start: KassStandInServer PORT DATA_FOLDER USER:PASSWORD [USER:PASSWORD ...]
 */
package com.calrovik.standin;

import com.calrovik.client.kmbus.KMBusInvokeRequest;
import com.calrovik.client.kmbus.KMBusInvokeResponse;
import com.calrovik.client.kmbus.KMBusSerialize;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KassStandInServer {
	private static final String KMBUS = "/kass/basic/main/kmbus/";
	private static final String PUSHLET = "/kass/units/message/pushlet/pushlet.srv";
	private static final String POST_MESSAGE = "/standin/message";
	private static final String UPLOAD_TOKEN = "/kass/basic/main/kfs/action_upload_token.jsp";
	private static final int HEARTBEAT_SECONDS = 10;
	private static final String WAKE_UP = "";

	/** A pushlet client: its subject and the events waiting for its listen stream. */
	private static final class PushClient {
		volatile String subject;
		volatile boolean left;
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	}

	private final ServerSocket serverSocket;
	private final Map<String, String> accounts;
	private final KassModels models;
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> user
	private final Map<String, PushClient> pushClients = new ConcurrentHashMap<>();

	public KassStandInServer(int port, Path data, Map<String, String> accounts) throws IOException {
		this.accounts = accounts;
		this.models = new KassModels(data);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "kass-standin");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: KassStandInServer PORT DATA_FOLDER USER:PASSWORD [USER:PASSWORD ...]");
			System.exit(2);
		}
		Map<String, String> accounts = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		KassStandInServer server = new KassStandInServer(Integer.parseInt(args[0]), Paths.get(args[1]), accounts);
		System.out.println("Kass stand-in server on http://127.0.0.1:" + server.getPort() + ", data in " + args[1]);
		Thread.currentThread().join();
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				Thread worker = new Thread(() -> serve(socket), "kass-standin-request");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			Request request = new Request(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			try {
				handle(request, out);
			} catch (Exception e) {
				respond(out, 500, e.toString());
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private void handle(Request request, OutputStream out) throws Exception {
		String user = sessions.get(request.cookie("JSESSIONID"));
		switch (request.path) {
		case KMBUS + "session/action_kmbus_session_create.jsp": {
			Map<String, String> form = request.form();
			String name = form.getOrDefault("Tx_KassUserName", "");
			if (!name.isEmpty() && form.getOrDefault("Tx_KassPassword", "").equals(accounts.get(name))) {
				String sessionId = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sessionId, name);
				respond(out, 200, "text/plain", "true".getBytes(StandardCharsets.UTF_8), "KMBusSessionId", sessionId, "KMBusUserId", name);
			} else {
				respond(out, 200, "false");
			}
			return;
		}
		case KMBUS + "session/action_kmbus_session_destroy.jsp":
			respond(out, 200, String.valueOf(sessions.remove(request.cookie("JSESSIONID")) != null));
			return;
		case KMBUS + "kmbus_invoke.jsp": {
			if (user == null) {
				respond(out, 403, "no session");
				return;
			}
			KMBusInvokeRequest invoke = KMBusSerialize.decodeRequest(request.form().get("Tx_RequestParameter"));
			Object result = models.invoke(user, invoke.getModelId(), invoke.getMethodName(), invoke.getParameter());
			String response = KMBusSerialize.encodeResponse(new KMBusInvokeResponse(result));
			respond(out, 200, "text/plain; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
			return;
		}
		case KMBUS + "action_download_inputstream.jsp": {
			byte[] bytes = models.takeStream(request.form().get("Pk_StreamId"));
			if (bytes == null) {
				respond(out, 404, "no such stream");
			} else {
				respond(out, 200, "application/octet-stream", bytes);
			}
			return;
		}
		case KMBUS + "action_upload_inputstream.jsp":
			models.putStream(request.header("pk_streamid"), request.part("filename"));
			respond(out, 200, "true");
			return;
		case UPLOAD_TOKEN:
			models.receiveUpload(request.query.get("Pk_Token"), request.part("bin"));
			respond(out, 200, "true");
			return;
		case POST_MESSAGE: {
			Map<String, String> form = request.form();
			String to = form.getOrDefault("to", "");
			String messageId = models.addMessage(to, form.get("from"), form.get("title"), form.get("content"));
			publish("/pushlet/kass/" + Base64.getEncoder().encodeToString(to.getBytes(StandardCharsets.UTF_8)), "Pk_MessageId", messageId);
			respond(out, 200, messageId);
			return;
		}
		case PUSHLET:
			pushlet(request, out);
			return;
		case "/":
			respond(out, 200, "text/html; charset=utf-8", ("<html><body><h1>Kass</h1><p>"
					+ (user == null ? "no session" : "session of " + user) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		default:
			respond(out, 404, "not found: " + request.path);
		}
	}

	private void pushlet(Request request, OutputStream out) throws Exception {
		String event = request.query.getOrDefault("p_event", "");
		if (event.equals("join")) {
			String clientId = UUID.randomUUID().toString();
			pushClients.put(clientId, new PushClient());
			respond(out, 200, clientId);
			return;
		}
		PushClient client = pushClients.get(request.query.getOrDefault("p_id", ""));
		if (client == null) {
			respond(out, 404, "unknown pushlet client");
			return;
		}
		switch (event) {
		case "listen":
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			while (!client.left) {
				String line = client.events.poll(HEARTBEAT_SECONDS, TimeUnit.SECONDS);
				if (!client.left) {
					out.write(((line == null ? "p_event=hb" : line) + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
			return;
		case "subscribe":
			client.subject = request.query.get("p_subject");
			break;
		case "unsubscribe":
			client.subject = null;
			break;
		case "leave":
			pushClients.remove(request.query.get("p_id"));
			client.left = true;
			client.events.offer(WAKE_UP); // ends the wait of its listen
			break;
		default:
			respond(out, 400, "unknown pushlet event: " + event);
			return;
		}
		respond(out, 200, "ok");
	}

	private void publish(String subject, String field, String value) throws IOException {
		String line = "p_event=data&p_subject=" + URLEncoder.encode(subject, "UTF-8") + "&" + field + "=" + URLEncoder.encode(value, "UTF-8");
		for (PushClient client : pushClients.values()) {
			if (subject.equals(client.subject)) {
				client.events.offer(line);
			}
		}
	}

	private static void respond(OutputStream out, int code, String text) throws IOException {
		respond(out, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a whole answer; extra headers come as name, value pairs and go out as written. */
	private static void respond(OutputStream out, int code, String contentType, byte[] body, String... headers) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
		for (int i = 0; i + 1 < headers.length; i += 2) {
			head.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
		}
		head.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length)
				.append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	/** One HTTP request, read whole: its path, query, headers (lower-case names) and body. */
	private static final class Request {
		final String path;
		final Map<String, String> query;
		final Map<String, String> headers = new HashMap<>();
		final byte[] body;

		Request(InputStream in) throws IOException {
			String[] line = readLine(in).split(" ");
			if (line.length < 2) {
				throw new IOException("bad request line");
			}
			int question = line[1].indexOf('?');
			path = question < 0 ? line[1] : line[1].substring(0, question);
			query = decodeForm(question < 0 ? "" : line[1].substring(question + 1));
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				int colon = header.indexOf(':');
				headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			if ("chunked".equalsIgnoreCase(header("transfer-encoding"))) {
				ByteArrayOutputStream chunks = new ByteArrayOutputStream();
				for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
					chunks.write(in.readNBytes(size));
					readLine(in);
				}
				while (!readLine(in).isEmpty()) {
					// trailers
				}
				body = chunks.toByteArray();
			} else {
				body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			}
		}

		String header(String lowerCaseName) {
			return headers.get(lowerCaseName);
		}

		String cookie(String name) {
			for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
				if (cookie.trim().startsWith(name + "=")) {
					return cookie.trim().substring(name.length() + 1);
				}
			}
			return "";
		}

		/** The query and a form-encoded body together. */
		Map<String, String> form() throws IOException {
			Map<String, String> form = new HashMap<>(query);
			form.putAll(decodeForm(new String(body, StandardCharsets.ISO_8859_1)));
			return form;
		}

		/** The content of a multipart body's part of that name. */
		byte[] part(String name) throws IOException {
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.getOrDefault("content-type", ""));
			if (!boundary.find()) {
				throw new IOException("not multipart");
			}
			String delimiter = "--" + boundary.group(1);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (int start = text.indexOf(delimiter); start >= 0;) {
				int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
				int headEnd = text.indexOf("\r\n\r\n", start);
				if (next < 0 || headEnd < 0 || headEnd > next) {
					break;
				}
				if (text.substring(start, headEnd).contains("name=\"" + name + "\"")) {
					return text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
				}
				start = next + 2;
			}
			throw new IOException("no part " + name);
		}

		private static int chunkSize(InputStream in) throws IOException {
			String line = readLine(in);
			int semicolon = line.indexOf(';');
			return Integer.parseInt((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b = in.read(); b != '\n'; b = in.read()) {
				if (b < 0) {
					throw new IOException("connection closed");
				}
				if (b != '\r') {
					line.write(b);
				}
			}
			return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		private static Map<String, String> decodeForm(String encoded) throws IOException {
			Map<String, String> form = new HashMap<>();
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			return form;
		}
	}
}
