package com.calrovik.kassandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherShowsLoginPage() throws Exception {
		KassHost.launch();
		WebView webView = ((AppContext) RuntimeEnvironment.getApplication()).getWebView();
		assertEquals("file:///android_asset/login.html", shadowOf(webView).getLastLoadedUrl());
	}
}
