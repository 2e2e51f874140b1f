/*
 * Logs in through the login page's bridge and follows KassRunBackService's result by pumping until
 * AppContext reports it. The cases are a right password, a wrong one and an empty user.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.calrovik.client.kmbus.KMBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login page's bridge, KassRunBackService and the stand-in, as the page would use them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

	private WebView loginWith(String user, String password, String rememberpass) throws Exception {
		return KassHost.login(KassHost.server(), user, password, rememberpass);
	}

	private String pageLogin() {
		return app.getSharedPreferences("kassandroidconfig", Context.MODE_PRIVATE).getString("page_login", "");
	}

	@Test
	public void rightPasswordOpensServerPageWithSession() throws Exception {
		WebView webView = loginWith(KassHost.USER, KassHost.PASSWORD, "true");
		assertEquals(KassHost.USER, new JSONObject(pageLogin()).getString("Tx_KassUserName"));
		// The intent is peeked, not taken, so KassHost.until can still start the service
		// afterwards.
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals("true", started.getStringExtra("isActivity"));
		assertEquals(KassHost.server(), started.getStringExtra("Tx_ServerName"));

		// A right password gives "success"; the failure cases below wait for "true" instead.
		assertTrue(KassHost.until(() -> "success".equals(app.getIsLoginSuccess()), 20));
		String server = "http://" + KassHost.server();
		assertEquals(server, KMBus.getServerName());
		assertEquals(server, shadowOf(webView).getLastLoadedUrl());
		// FileFragment.show set this cookie before loading the page.
		assertEquals("JSESSIONID=" + KMBus.getUserSessionId(), CookieManager.getInstance().getCookie(server));
		assertEquals("resetlogin()", shadowOf(webView).getLastEvaluatedJavascript());
	}

	@Test
	public void wrongPasswordResetsLoginAndForgetsIt() throws Exception {
		WebView webView = loginWith(KassHost.USER, "wrong", "true");
		assertTrue(KassHost.until(() -> "true".equals(app.getIsLoginSuccess()), 20));
		assertEquals("resetlogin()", shadowOf(webView).getLastEvaluatedJavascript());
		JSONObject saved = new JSONObject(pageLogin());
		// After a failure, the saved form has its password cleared and rememberpass set to false,
		// even though the page sent "true".
		assertEquals("", saved.getString("Tx_KassPassword"));
		assertEquals("false", saved.getString("rememberpass"));
	}

	@Test
	public void emptyUserFails() throws Exception {
		loginWith("", KassHost.PASSWORD, "false");
		assertTrue(KassHost.until(() -> "true".equals(app.getIsLoginSuccess()), 20));
		// An empty user is saved as given.
		assertEquals("", new JSONObject(pageLogin()).getString("Tx_KassUserName"));
	}
}
