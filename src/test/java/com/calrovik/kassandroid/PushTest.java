package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calrovik.utils.KHttpTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.justobjects.pushlet.core.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A message posted to the stand-in reaches the logged-in app as a notification that opens it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

	@Test
	public void pushedMessageBecomesNotificationThatOpensApp() throws Exception {
		KassHost.login(KassHost.server(), KassHost.USER, KassHost.PASSWORD, "false");
		assertTrue(KassHost.until(() -> "success".equals(app.getIsLoginSuccess()), 20));

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Map<String, String> message = new HashMap<>();
		message.put("to", KassHost.USER);
		message.put("from", "admin");
		message.put("title", "Meeting");
		message.put("content", "at ten");
		String messageId = null;
		// the push subscription is made on the service's own thread: post until it is there
		for (int i = 0; i < 10 && notifications.getNotification(0) == null; i++) {
			messageId = KHttpTools.doRequestPost("http://" + KassHost.server() + "/standin/message", message).getResponseString();
			KassHost.until(() -> notifications.getNotification(0) != null, 5);
		}
		Notification notification = notifications.getNotification(0);
		assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("消息内容:at ten;发送者:admin", notification.extras.getString(Notification.EXTRA_TEXT));

		notification.contentIntent.send();
		KassHost.pump();
		assertEquals(messageId, KassHost.index().getIntent().getStringExtra("Tx_MessageId"));
	}

	@Test
	public void eventWithoutMessageIdIsIgnored() {
		Map<String, String> fields = Collections.singletonMap("p_event", "data");
		new AndroidPushMessage(KassHost.USER, app).onData(new Event(fields));
		Intent started = shadowOf(app).getNextStartedService();
		assertNull(started);
	}
}
