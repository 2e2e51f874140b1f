/*
 * Owns the app's only WebView and switches it between the bundled login page and the server page,
 * depending on whether KMBus holds a session id. The fragment itself is registered as the page
 * scripts' KassAndroid object. The login page hands its form to login, which saves it and starts
 * KassRunBackService. The server page calls the transfer methods, which delegate to Functions and
 * pass this fragment along so an upload can call refersh. IndexActivity calls show again when it
 * is reopened.
 */
package com.calrovik.utils;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calrovik.client.kmbus.KMBus;
import com.calrovik.kassandroid.AppContext;
import com.calrovik.kassandroid.KassRunBackService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用唯一的WebView：未登录时显示登录页，登录后显示服务器页面。
 * 也是登录页和服务器页面脚本调用的对象（KassAndroid）。
 */
public class FileFragment extends Fragment {
	private static final String PreferencesLibName = "kassandroidconfig";
	/**
	 * These keys are copied from the page's JSON into the service intent; a missing key becomes an
	 * empty string through optString.
	 */
	private static final String[] LoginKeys = { "Tx_KassUserName", "Tx_ServerName", "Tx_KassPassword", "rememberhttps" };

	private WebView mWebView;
	private AppContext mAppContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAppContext = (AppContext) getActivity().getApplication();
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The interface is registered before any page loads, so the scripts on both pages can
		// reach it.
		mWebView.addJavascriptInterface(this, "KassAndroid");
		mAppContext.setWebView(mWebView);
		show();
		return mWebView;
	}

	/** 没有会话时显示登录页，否则带会话cookie显示服务器页面 */
	public void show() {
		if (KMBus.getUserSessionId().length() == 0) {
			mWebView.loadUrl("file:///android_asset/login.html");
		} else {
			// The cookie is set before loading, so the first request to the server already carries
			// the session.
			CookieManager.getInstance().setCookie(KMBus.getServerName(), "JSESSIONID=" + KMBus.getUserSessionId());
			mWebView.loadUrl(KMBus.getServerName());
		}
	}

	/** 上传私有文件后刷新页面，可在工作线程调用 */
	public void refersh() {
		// The reload is posted to the main looper because WebView methods must run on the UI
		// thread, while callers may be on worker threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mWebView.reload();
			}
		});
	}

	/** 登录页提交：保存登录信息，由后台服务登录 */
	@JavascriptInterface
	public void login(String json) throws JSONException {
		JSONObject login = new JSONObject(json);
		// The raw JSON is stored whole so that getPageLogin can hand the same text back to the
		// page; commit writes synchronously.
		mAppContext.getSharedPreferences(PreferencesLibName, Context.MODE_PRIVATE).edit().putString("page_login", json).commit();
		Intent intent = new Intent(mAppContext, KassRunBackService.class);
		for (String key : LoginKeys) {
			intent.putExtra(key, login.optString(key));
		}
		intent.putExtra("isActivity", "true");
		mAppContext.startService(intent);
	}

	/** 上次保存的登录信息 */
	@JavascriptInterface
	public String getPageLogin() {
		return mAppContext.getSharedPreferences(PreferencesLibName, Context.MODE_PRIVATE).getString("page_login", "");
	}

	@JavascriptInterface
	public String getIsLoginSuccess() {
		return mAppContext.getIsLoginSuccess();
	}

	/** 服务器页面：下载、上传文件及其状态（Android在自己的线程上调用） */
	@JavascriptInterface
	public void doDownload(String filePath, boolean isPublic, boolean personal) {
		Functions.doDownload(getActivity(), filePath, isPublic, personal);
	}

	@JavascriptInterface
	public void doUploadPublicFile(String Tx_LocalPath, String Tx_KassPath) {
		Functions.doUploadPublicFile(Tx_LocalPath, Tx_KassPath, getActivity(), this);
	}

	@JavascriptInterface
	public void doUploadPersonalFile(String Tx_LocalPath, String Tx_KassPath) {
		Functions.doUploadPersonalFile(Tx_LocalPath, Tx_KassPath, getActivity(), this);
	}

	@JavascriptInterface
	public String getDownStatus() {
		return Functions.getDownStatus();
	}

	@JavascriptInterface
	public String getUploadStatus() {
		return Functions.getUploadStatus();
	}
}
