/*
 * Runs as one long test that logs in, then polls every 100 ms until kass.seconds have elapsed.
 * Each round prints only what changed since the previous round: the WebView's last loaded URL, a
 * newly posted notification with id 0, and each bridge status. The first round in which the
 * WebView shows KMBus's server name starts the requested transfers, once, each on a new thread.
 * Every round ends with KassHost.pump, so the services and IndexActivity intents the app starts
 * are run.
 */
package com.calrovik.kassandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.calrovik.client.kmbus.KMBus;
import com.calrovik.utils.FileFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Starts the app in its host, Robolectric, against a running Kass server (such as the stand-in):
 * mvn -q test -Dtest=KassAppLauncher -Dkass.server=127.0.0.1:8080 -Dkass.user=demo -Dkass.password=demo -Dkass.seconds=60
 * It opens IndexActivity from the launcher intent and logs in through the login page's bridge, as the
 * page's script does; then, as the host, it runs the main looper and what the app starts, printing
 * the address that the WebView shows and each notification posted. Once logged in, it does the
 * server page's part: -Dkass.download=KASSPATH downloads that file and -Dkass.upload=LOCALFILE
 * uploads that file to "/" + its name, both public, or personal with -Dkass.personal=true, each
 * from a thread of its own as Android's bridge thread; it prints the bridge's statuses as they change.
 */
@RunWith(RobolectricTestRunner.class)
public class KassAppLauncher {
	@Test
	public void run() throws Exception {
		WebView webView = KassHost.login(System.getProperty("kass.server", "127.0.0.1:8080"), System.getProperty("kass.user", ""),
				System.getProperty("kass.password", ""), "false");
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		String shown = null;
		Notification posted = null;
		String download = System.getProperty("kass.download"), upload = System.getProperty("kass.upload");
		boolean personal = Boolean.getBoolean("kass.personal"), started = false;
		String downStatus = "", uploadStatus = "";
		long end = System.currentTimeMillis() + Integer.getInteger("kass.seconds", 60) * 1000L;
		while (System.currentTimeMillis() < end) {
			if (!shadowOf(webView).getLastLoadedUrl().equals(shown)) {
				shown = shadowOf(webView).getLastLoadedUrl();
				System.out.println("WebView shows " + shown);
			}
			Notification notification = notifications.getNotification(0);
			// Notifications are compared by identity, so one posted again under id 0 counts as new
			// even if its text is the same.
			if (notification != null && notification != posted) {
				posted = notification;
				System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			FileFragment bridge = KassHost.bridge();
			// The server page loads only once a session id exists, so this gate keeps transfers
			// from starting before login.
			if (!started && KMBus.getServerName().equals(shown)) {
				started = true;
				if (download != null) {
					// The file counts as public unless kass.personal is set.
					new Thread(() -> bridge.doDownload(download, !personal, personal)).start();
				}
				if (upload != null) {
					// The upload target is the server root plus the local file's name; for
					// example, /tmp/a.txt goes to /a.txt.
					String kassPath = "/" + new File(upload).getName();
					new Thread(() -> {
						if (personal) {
							bridge.doUploadPersonalFile(upload, kassPath);
						} else {
							bridge.doUploadPublicFile(upload, kassPath);
						}
					}).start();
				}
			}
			if (!bridge.getDownStatus().equals(downStatus)) {
				downStatus = bridge.getDownStatus();
				System.out.println("download status: " + downStatus);
			}
			if (!bridge.getUploadStatus().equals(uploadStatus)) {
				uploadStatus = bridge.getUploadStatus();
				System.out.println("upload status: " + uploadStatus);
			}
			KassHost.pump();
			Thread.sleep(100);
		}
	}
}
