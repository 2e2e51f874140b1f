/*
 * Provides the tests and the launcher with one shared local Kass server and with the work Android
 * would otherwise do on its own. server starts KassStandInServer lazily in a temporary data
 * folder, which serverFile fills and a shutdown hook deletes. launch and login start
 * IndexActivity, and bridge reaches FileFragment through the WebView's KassAndroid interface.
 * pump, until and offMain run the main looper and start whatever services and IndexActivity
 * intents the app queued. server must run before data or serverFile, since it is what sets the
 * data folder.
 */
package com.calrovik.kassandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calrovik.standin.KassStandInServer;
import com.calrovik.utils.FileFragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part, for the tests and the launcher: the stand-in server (once per test JVM), and
 * running the main looper and what the app starts (services, IndexActivity), as Android would.
 */
public final class KassHost {
	/**
	 * The only account the server is created with.
	 */
	public static final String USER = "demo";
	public static final String PASSWORD = "demo-pass";

	private static KassStandInServer server;
	private static Path data;
	private static ActivityController<IndexActivity> index;

	/** The stand-in's address (host:port), started on first use with one account. */
	public static synchronized String server() throws Exception {
		if (server == null) {
			data = Files.createTempDirectory("kass-standin");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					deleteTree(data);
				} catch (IOException e) {
					// left in the temporary folder
				}
			}));
			// Port 0 lets the system pick a free port, and getPort reports the one chosen.
			server = new KassStandInServer(0, data, Collections.singletonMap(USER, PASSWORD));
		}
		return "127.0.0.1:" + server.getPort();
	}

	/** Deletes a folder with all that is in it. */
	public static void deleteTree(Path top) throws IOException {
		try (Stream<Path> paths = Files.walk(top)) {
			// Reverse order puts children before their parents, so each folder is empty when it is
			// deleted; failed deletions are ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/** The stand-in's data folder. */
	public static Path data() {
		return data;
	}

	/** Writes a file in the stand-in's data folder. */
	public static void serverFile(String path, String text) throws IOException {
		Path file = data.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the app as the launcher does. */
	public static IndexActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), IndexActivity.class);
		// setup runs the activity through resume, which creates FileFragment's WebView and loads
		// the first page.
		index = Robolectric.buildActivity(IndexActivity.class, intent).setup();
		return index.get();
	}

	/** The IndexActivity shown last. */
	public static IndexActivity index() {
		return index.get();
	}

	/** The app's WebView. */
	public static WebView webView() {
		return ((AppContext) RuntimeEnvironment.getApplication()).getWebView();
	}

	/** The WebView's bridge (KassAndroid), as the pages' scripts reach it. */
	public static FileFragment bridge() {
		return (FileFragment) shadowOf(webView()).getJavascriptInterface("KassAndroid");
	}

	/** Starts the app and logs in through the login page's bridge, as the page's script does. */
	public static WebView login(String server, String user, String password, String rememberpass) throws Exception {
		launch();
		// These keys match what FileFragment.login reads; rememberhttps is always "false" here.
		bridge().login(new JSONObject().put("Tx_ServerName", server).put("Tx_KassUserName", user).put("Tx_KassPassword", password)
				.put("rememberhttps", "false").put("rememberpass", rememberpass).toString());
		return webView();
	}

	/** Runs what is due on the main looper, then each service and IndexActivity the app started. */
	@SuppressWarnings("unchecked")
	public static void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The queue is read again after each start, so services started by other services during
		// this pass run too.
		for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each service gets a fresh instance, started with flags 0 and start id 1.
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
		for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
			if (!IndexActivity.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			// An activity from an earlier Robolectric application is not reused; a current one
			// receives the intent through onNewIntent, which shows the page again.
			if (index != null && index.get().getApplication() == RuntimeEnvironment.getApplication()) {
				index.newIntent(intent);
			} else {
				index = Robolectric.buildActivity(IndexActivity.class, intent).setup();
			}
		}
		// The looper is idled again so that work posted by those services and activities runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a blocking call on a worker thread, as the app does, while the main looper runs. */
	public static <T> T offMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Waiting through until keeps the main looper running, so the call can finish even if it
		// needs main-thread work.
		until(task::isDone, 90);
		return task.get();
	}

	/** Pumps until the condition holds; false when the seconds ran out first. */
	public static boolean until(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			pump();
			// The condition is checked after each pump, and at least once even when seconds is
			// zero.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}
}
