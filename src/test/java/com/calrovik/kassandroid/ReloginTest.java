package com.calrovik.kassandroid;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calrovik.client.kmbus.KMBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** KassRunBackService logs in again by itself from the login that the page saved. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void savedLogin() throws Exception {
		String pageLogin = new JSONObject().put("Tx_ServerName", KassHost.server()).put("Tx_KassUserName", KassHost.USER)
				.put("Tx_KassPassword", KassHost.PASSWORD).put("rememberhttps", "false").put("rememberpass", "true").toString();
		app.getSharedPreferences("kassandroidconfig", Context.MODE_PRIVATE).edit().putString("page_login", pageLogin).commit();
	}

	private boolean newSessionAfter(Runnable start) throws Exception {
		String before = KMBus.getUserSessionId();
		start.run();
		return KassHost.until(() -> KMBus.getUserSessionId().length() > 0 && !KMBus.getUserSessionId().equals(before), 20);
	}

	@Test
	public void networkBackLogsIn() throws Exception {
		assertTrue(newSessionAfter(() -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))));
	}

	@Test
	public void restartedServiceLogsIn() throws Exception {
		assertTrue(newSessionAfter(() -> Robolectric.buildService(KassRunBackService.class).create().get().onStartCommand(null, 0, 1)));
	}
}
