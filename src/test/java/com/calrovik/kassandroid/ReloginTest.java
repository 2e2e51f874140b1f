/*
 * Checks that KassRunBackService logs in again without the UI, using the saved login the page
 * wrote to SharedPreferences. Each test starts the service in one way, either a connectivity
 * broadcast or onStartCommand. It then waits until KMBus reports a session id that is non-empty
 * and different from the one before. The restart test also counts the service's threads, to show
 * that a second start reuses them.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrovik.client.kmbus.KMBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** KassRunBackService logs in again by itself from the login that the page saved. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void savedLogin() throws Exception {
		String pageLogin = new JSONObject().put("Tx_ServerName", KassHost.server()).put("Tx_KassUserName", KassHost.USER)
				.put("Tx_KassPassword", KassHost.PASSWORD).put("rememberhttps", "false").put("rememberpass", "true").toString();
		// commit() writes synchronously, so the saved login is on disk before any test starts the
		// service.
		app.getSharedPreferences("kassandroidconfig", Context.MODE_PRIVATE).edit().putString("page_login", pageLogin).commit();
	}

	/**
	 * Takes the session id before start runs, then waits up to 20 for an id that is non-empty and
	 * differs from it. A relogin that kept the old id would therefore count as a failure.
	 */
	private boolean newSessionAfter(Runnable start) throws Exception {
		String before = KMBus.getUserSessionId();
		start.run();
		return KassHost.until(() -> KMBus.getUserSessionId().length() > 0 && !KMBus.getUserSessionId().equals(before), 20);
	}

	/** Threads of KassRunBackService's own (the login and message threads). */
	private static long serviceThreads() {
		// Counts live threads whose Thread subclass is declared inside KassRunBackService. A plain
		// Thread running a Runnable or lambda has no enclosing class and is not counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == KassRunBackService.class).count();
	}

	@Test
	public void networkBackLogsIn() throws Exception {
		// The first broadcast uses Robolectric's default network state.
		assertTrue(newSessionAfter(() -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))));

		// a wifi-only device has no mobile network
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// Clearing the mobile NetworkInfo to null while wifi is connected and active makes the
		// receiver cope with a missing mobile network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertTrue(newSessionAfter(() -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))));
	}

	@Test
	public void restartedServiceLogsIn() throws Exception {
		KassRunBackService service = Robolectric.buildService(KassRunBackService.class).create().get();
		// A null intent is what the system passes when it restarts a sticky service. The start ids
		// 1 and 2 mark separate starts.
		assertTrue(newSessionAfter(() -> service.onStartCommand(null, 0, 1)));
		// a later start logs in again on the threads that the service already has
		long threads = serviceThreads();
		assertTrue(newSessionAfter(() -> service.onStartCommand(null, 0, 2)));
		// An unchanged count means the second login created no new service threads.
		assertEquals(threads, serviceThreads());
	}
}
