/*
 * Stand-in for the Kass server's remote models (the real server can't be had here): only the
 * methods the app calls, doing the work for real on a data folder of its own
 * (public/ for PublicFileModel, personal/<user>/ for PersonalFileModel) and on messages posted to it.
 */
package com.calrovik.standin;

import com.calrovik.client.kmbus.KMBusClientStreamManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class KassModels {
	/** Where a token's file is, what was uploaded for it and the size announced for the upload. */
	private static final class Token {
		final Path file;
		volatile byte[] data;
		volatile long size = -1;

		Token(Path file) {
			this.file = file;
		}
	}

	private final Path data;
	private final AtomicLong messageIds = new AtomicLong(1000);
	private final Map<String, String[]> messages = new ConcurrentHashMap<>(); // id -> to, from, title, content
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final Map<String, byte[]> streams = new ConcurrentHashMap<>();

	KassModels(Path data) {
		this.data = data.toAbsolutePath().normalize();
	}

	/** Stores a message and gives its new id. */
	String addMessage(String to, String from, String title, String content) {
		String id = String.valueOf(messageIds.incrementAndGet());
		messages.put(id, new String[] { to, from, title, content });
		return id;
	}

	void putStream(String streamId, byte[] bytes) {
		streams.put(streamId, bytes);
	}

	/** A stream's bytes, handed out once; null when there is no such stream. */
	byte[] takeStream(String streamId) {
		return streams.remove(streamId);
	}

	/** Keeps the bytes sent to a token's transfer address. */
	void receiveUpload(String tokenId, byte[] bytes) throws IOException {
		token(tokenId).data = bytes;
	}

	Object invoke(String user, String model, String method, Object[] args) throws Exception {
		switch (model) {
		case "MessageModel":
			return message(method, (String) args[0]);
		case "PublicFileModel":
			return file(data.resolve("public"), method, args);
		case "PersonalFileModel":
			return file(data.resolve("personal").resolve(user), method, args);
		case "KFSModel":
			return kfs(method, args);
		default:
			throw new NoSuchMethodException(model + "." + method);
		}
	}

	private String message(String method, String messageId) throws Exception {
		String[] message = messages.get(messageId);
		if (message == null) {
			return null;
		}
		switch (method) {
		case "getMessageFrom":
			return message[1];
		case "getMessageTitle":
			return message[2];
		case "getMessageContent":
			return message[3];
		default:
			throw new NoSuchMethodException("MessageModel." + method);
		}
	}

	private Object file(Path root, String method, Object[] args) throws Exception {
		switch (method) {
		case "isFile":
			return Files.isRegularFile(resolve(root, args[0]));
		case "getFileSize": {
			Path file = resolve(root, args[0]);
			return Files.isRegularFile(file) ? Files.size(file) : -1L;
		}
		case "acquireUploadToken":
			return newToken(resolve(root, args[0]));
		case "acquireDownloadToken": {
			Path file = resolve(root, args[0]);
			if (!Files.isRegularFile(file)) {
				throw new FileNotFoundException(String.valueOf(args[0]));
			}
			return newToken(file);
		}
		case "submitUploadToken": {
			Token token = token(args[0]);
			if (token.data == null || (token.size >= 0 && token.size != token.data.length)) {
				throw new IOException("upload incomplete: " + args[0]);
			}
			Path file = resolve(root, args[1]);
			Files.createDirectories(file.getParent());
			Files.write(file, token.data);
			return Boolean.TRUE;
		}
		case "releaseToken":
			token(args[0]); // a token released already is no such token
			return tokens.remove(String.valueOf(args[0])) != null;
		default:
			throw new NoSuchMethodException(method);
		}
	}

	private Object kfs(String method, Object[] args) throws Exception {
		Token token = token(args[0]);
		switch (method) {
		case "KFS_SetUploadMultipart":
			token.size = ((Number) args[1]).longValue();
			return Boolean.TRUE;
		case "KFS_GetTokenTransferUrl":
			return "/kass/basic/main/kfs/action_upload_token.jsp?Pk_Token=" + args[0];
		case "KFS_DownloadTokenData": {
			String streamId = KMBusClientStreamManager.createStreamId();
			streams.put(streamId, Files.readAllBytes(token.file));
			return streamId;
		}
		default:
			throw new NoSuchMethodException("KFSModel." + method);
		}
	}

	private String newToken(Path file) {
		String id = UUID.randomUUID().toString();
		tokens.put(id, new Token(file));
		return id;
	}

	private Token token(Object id) throws IOException {
		Token token = tokens.get(String.valueOf(id));
		if (token == null) {
			throw new IOException("no such token: " + id);
		}
		return token;
	}

	/** A Kass path under root; one that leads out of it is refused. */
	private static Path resolve(Path root, Object kassPath) throws IOException {
		Path file = root.resolve(String.valueOf(kassPath).replaceFirst("^[/\\\\]+", "")).normalize();
		if (!file.startsWith(root) || file.equals(root)) {
			throw new IOException("not a file path: " + kassPath);
		}
		return file;
	}
}
