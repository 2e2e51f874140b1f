package com.calrovik.kassandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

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
 * the address that the WebView shows and each notification posted.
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
		long end = System.currentTimeMillis() + Integer.getInteger("kass.seconds", 60) * 1000L;
		while (System.currentTimeMillis() < end) {
			if (!shadowOf(webView).getLastLoadedUrl().equals(shown)) {
				shown = shadowOf(webView).getLastLoadedUrl();
				System.out.println("WebView shows " + shown);
			}
			Notification notification = notifications.getNotification(0);
			if (notification != null && notification != posted) {
				posted = notification;
				System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			KassHost.pump();
			Thread.sleep(100);
		}
	}
}
