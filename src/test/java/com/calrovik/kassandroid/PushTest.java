/*
 * Runs the app under Robolectric against the Kass server at KassHost.server(). A message posted
 * over HTTP must come back as a notification, and that notification must open the app's index
 * activity carrying the message id. The tests also check that a push listener whose stream aborts
 * still delivers later messages, and that a data event with no message id starts no service.
 * postUntilNotified serves two tests and retries, because the app subscribes asynchronously and a
 * message posted before that is never pushed.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calrovik.client.kmbus.KMBus;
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
	/**
	 * The runner's application must be an AppContext, or building the test instance fails with a
	 * ClassCastException.
	 */
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
	/**
	 * The shadow records every notification the app posts. getNotification(0) finds the one with
	 * id 0 and stays null until the app posts it, which is what the polling below relies on.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Posts a message to the user on the stand-in until it shows as a notification; gives its id. */
	private String postUntilNotified() throws Exception {
		Map<String, String> message = new HashMap<>();
		message.put("to", KassHost.USER);
		message.put("from", "admin");
		message.put("title", "Meeting");
		message.put("content", "at ten");
		// Stays null if a notification with id 0 already exists, because then the loop never runs;
		// otherwise it holds the id from the last post made.
		String messageId = null;
		// the push subscription is made on the service's own thread: post until it is there
		for (int i = 0; i < 10 && notifications.getNotification(0) == null; i++) {
			// The server answers the form post with the new message's id as the body text.
			messageId = KHttpTools.doRequestPost("http://" + KassHost.server() + "/standin/message", message).getResponseString();
			KassHost.until(() -> notifications.getNotification(0) != null, 5);
		}
		return messageId;
	}

	@Test
	public void pushedMessageBecomesNotificationThatOpensApp() throws Exception {
		KassHost.login(KassHost.server(), KassHost.USER, KassHost.PASSWORD, "false");
		// Nothing is pushed before login, so the test waits up to 20 for the app to report
		// "success" before posting.
		assertTrue(KassHost.until(() -> "success".equals(app.getIsLoginSuccess()), 20));

		String messageId = postUntilNotified();
		Notification notification = notifications.getNotification(0);
		assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
		// The expected text holds the posted content ("at ten") and sender ("admin") in the app's
		// fixed format.
		assertEquals("消息内容:at ten;发送者:admin", notification.extras.getString(Notification.EXTRA_TEXT));

		notification.contentIntent.send();
		KassHost.pump();
		// Firing the notification's PendingIntent must start the index activity with the id of the
		// posted message as Tx_MessageId.
		assertEquals(messageId, KassHost.index().getIntent().getStringExtra("Tx_MessageId"));
	}

	@Test
	public void abortedStreamJoinsAgainWhenLeavingFails() throws Exception {
		KMBus.init(app);
		assertTrue(KMBus.createSession(KassHost.USER, KassHost.PASSWORD, KassHost.server()));
		AndroidPushMessage push = new AndroidPushMessage(KassHost.USER, app);
		// Registering and then unregistering leaves the push object with a client the server has
		// already removed.
		push.registered();
		push.unregistered(); // the stand-in no longer knows the client, so leaving again fails
		// onAbort runs on a thread of its own so that this thread can keep posting while the
		// listener works to reconnect.
		new Thread(() -> push.onAbort(null)).start();
		postUntilNotified();
		// A notification can only appear if the aborted listener joined and subscribed again.
		assertNotNull(notifications.getNotification(0));
	}

	@Test
	public void eventWithoutMessageIdIsIgnored() {
		// The event's only field is p_event, so it carries no Pk_MessageId.
		Map<String, String> fields = Collections.singletonMap("p_event", "data");
		new AndroidPushMessage(KassHost.USER, app).onData(new Event(fields));
		Intent started = shadowOf(app).getNextStartedService();
		// getNextStartedService gives null when the app started no service, so onData must have
		// dropped the event.
		assertNull(started);
	}
}
