/*
 * Starts the app from the launcher intent without logging in, and checks that the WebView last
 * loaded the bundled login page.
 */
package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherShowsLoginPage() throws Exception {
		KassHost.launch();
		assertEquals("file:///android_asset/login.html", shadowOf(KassHost.webView()).getLastLoadedUrl());
	}
}
