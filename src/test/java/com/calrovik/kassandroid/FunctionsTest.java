/*
 * Drives downloads and uploads through the WebView bridge against the local Kass server that
 * KassHost starts, checking saved files, server data, statuses and notifications. Each test logs
 * in with KMBus before launching, so the app opens on the server page, and points the download
 * setting at a temporary folder. Calls the page would make go through KassHost.offMain, because
 * Android runs bridge methods off the main thread. Meanwhile KassHost.until pumps the main looper
 * and runs the services the app starts, until the expected state appears or time runs out.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calrovik.client.kmbus.KMBus;
import com.calrovik.utils.FileFragment;
import com.calrovik.utils.Functions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Download and upload of public and personal files against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private File downloads;

	@Before
	public void session() throws Exception {
		// The session exists before launch, so FileFragment.show loads the server page rather than
		// the login page.
		KMBus.init(RuntimeEnvironment.getApplication());
		assertTrue(KMBus.createSession(KassHost.USER, KassHost.PASSWORD, KassHost.server()));
		activity = KassHost.launch();
		downloads = folder.newFolder("downloads");
		// Downloads go to the Storage_Location setting in the "setting" preferences, which here is
		// the temporary folder.
		activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("Storage_Location", downloads.getPath()).commit();
		// Both statuses start empty, so no earlier value can satisfy a wait.
		Functions.setDownStatus("");
		Functions.setUploadStatus("");
	}

	@Test
	public void downloadSavesFileAndReminds() throws Exception {
		KassHost.serverFile("public/pub.txt", "public text");
		KassHost.serverFile("personal/" + KassHost.USER + "/own.txt", "own text");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// Each case gives the path, isPublic and the expected text; personal is passed as the
		// opposite of isPublic.
		String[][] cases = { { "/pub.txt", "true", "public text" }, { "/own.txt", "false", "own text" } };
		for (String[] c : cases) {
			String name = c[0].substring(1);
			Functions.setDownStatus("");
			KassHost.offMain(() -> { KassHost.bridge().doDownload(c[0], Boolean.parseBoolean(c[1]), !Boolean.parseBoolean(c[1])); return null; });
			assertTrue(KassHost.until(() -> notifications.getNotification(0) != null
					&& name.equals(notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE)), 30));
			assertEquals("true", KassHost.bridge().getDownStatus());
			File[] saved = downloads.listFiles((dir, file) -> file.endsWith("-" + name));
			assertEquals(1, saved.length);
			// Saved names carry a timestamp prefix: a four-digit year, a two-digit month and day,
			// a space, then hour, minute and second joined by hyphens, then "-" and the file name.
			assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d-" + name));
			assertEquals(c[2], new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
			Notification reminder = notifications.getNotification(0);
			// The reminder's text is the saved path, and tapping the reminder opens
			// DownloadActivity.
			assertEquals(saved[0].getPath(), reminder.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(DownloadActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// restarted by the system with no intent, the reminder service has nothing to remind of
		Robolectric.buildService(DownloadRemindService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void downloadsStartedTogetherEachReleaseTheirOwnToken() throws Exception {
		KassHost.serverFile("public/one.txt", "1");
		KassHost.serverFile("public/two.txt", "2");
		// Both downloads are started back to back, before any waiting.
		KassHost.bridge().doDownload("/one.txt", true, false);
		KassHost.bridge().doDownload("/two.txt", true, false);
		// the stand-in refuses a token released already, so a download that released the other's token fails
		Set<String> reminded = new HashSet<>();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// This runs at most 600 rounds of 50 ms, about 30 seconds. The looper is idled directly
		// rather than through KassHost.pump, so started services are only read, not run, and each
		// reminder intent adds its kassFileName.
		for (int i = 0; i < 600 && reminded.size() < 2; i++, Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started = app.getNextStartedService(); started != null; started = app.getNextStartedService()) {
				reminded.add(started.getStringExtra("kassFileName"));
			}
		}
		assertEquals(new HashSet<>(Arrays.asList("one.txt", "two.txt")), reminded);
	}

	@Test
	public void downloadOfAnExistingNameGivesFalse() throws Exception {
		KassHost.serverFile("public/twice.txt", "server");
		// A file of the same name already sits in the downloads folder before the download starts.
		assertTrue(new File(downloads, "twice.txt").createNewFile());
		KassHost.offMain(() -> { KassHost.bridge().doDownload("/twice.txt", true, false); return null; });
		assertTrue(KassHost.until(() -> KassHost.bridge().getDownStatus().equals("false"), 30));
	}

	@Test
	public void uploadStoresFileOnServer() throws Exception {
		FileFragment bridge = KassHost.bridge();
		File local = folder.newFile("up.txt");
		Files.write(local.toPath(), "uploaded text".getBytes(StandardCharsets.UTF_8));

		KassHost.offMain(() -> { bridge.doUploadPublicFile(local.getPath(), "/in/up.txt"); return null; });
		assertTrue(KassHost.until(() -> bridge.getUploadStatus().equals("true"), 30));
		// Public uploads land under public/ in the server data, and personal ones under
		// personal/USER/.
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(KassHost.data().resolve("public/in/up.txt")));

		Functions.setUploadStatus("");
		KassHost.offMain(() -> { bridge.doUploadPersonalFile(local.getPath(), "/in/up.txt"); return null; });
		// The personal upload is awaited through its page reload, which refersh posts to the main
		// looper; its status is checked after that.
		assertTrue(KassHost.until(() -> shadowOf(KassHost.webView()).getReloadInvocations() == 1, 30));
		assertEquals("true", bridge.getUploadStatus());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(KassHost.data().resolve("personal/" + KassHost.USER + "/in/up.txt")));
	}

	@Test
	public void uploadToAnExistingServerPathGivesFalse() throws Exception {
		KassHost.serverFile("public/taken.txt", "already there");
		File local = folder.newFile("taken.txt");
		// offMain returns only when the call is done, so the status can be read at once.
		KassHost.offMain(() -> { KassHost.bridge().doUploadPublicFile(local.getPath(), "/taken.txt"); return null; });
		assertEquals("false", KassHost.bridge().getUploadStatus());
		// The existing server file keeps its text.
		assertEquals("already there", new String(Files.readAllBytes(KassHost.data().resolve("public/taken.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void localStorageIsTheSettingElseDefaultFolder() throws Exception {
		assertEquals(downloads.getPath(), Functions.getLocalStorageLocation(activity, true, false));

		// A setting that names a missing folder is not used. With storage reported as mounted, the
		// default kass/download folder under external storage is returned and created.
		activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("Storage_Location", "/no/such/folder").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String location = Functions.getLocalStorageLocation(activity, true, false);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/kass/download", location);
		assertTrue(new File(location).isDirectory());
	}
}
