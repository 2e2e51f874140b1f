/*
 * Runs the background login and push-registration pipeline. onStartCommand loads credentials from
 * one of two places: the saved page_login JSON preference, on a restart or a network broadcast, or
 * the starting intent, when the login screen starts it. It starts two looper threads once per
 * service instance and, if a network is available, hands the credentials to KassThread. KassThread
 * calls KMBus.createSession and posts the boolean result to mHandlerCanLogin on the main thread.
 * On success that handler may open IndexActivity and forwards the session to MessageThread for
 * push registration; on failure it clears remembered credentials.
 */
package com.calrovik.kassandroid;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.calrovik.client.kmbus.KMBus;
import com.calrovik.utils.KLog;
import com.calrovik.utils.KStringTools;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class KassRunBackService extends Service {

	/**
	 * Holds "true" when the login screen started the service with that extra; only then does a
	 * successful login open IndexActivity.
	 */
	private String isActivityLogin = null;
	private String Tx_KassUserName = null;
	private String Tx_ServerName = null;
	private String Tx_KassPassword = null;
	private String rememberhttps = "false";
	private static final String PreferencesLibName = "kassandroidconfig";

	private Handler mHandlerBackMessage;
	private Handler mHandlerThread;
	/**
	 * Released once KassThread has assigned mHandlerThread, so onStartCommand never sends to a
	 * handler that does not exist yet.
	 */
	private final CountDownLatch mHandlerThreadReady = new CountDownLatch(1);
	private KassThread kt;
	/**
	 * Created while the service is constructed on the main thread, so the result handling,
	 * startActivity and the WebView call all run there.
	 */
	private Handler mHandlerCanLogin = new Handler() {// 主线程消息处理器

		@Override
		public void handleMessage(Message msg) {

			// The Boolean posted by KassThread from KMBus.createSession.
			boolean result = (Boolean) msg.obj;

			AppContext appcontext = (AppContext) getApplication();
			if (result) {// true, 可以用用户名和密码登录，可以获取消息推送服务
				String SessionId = KMBus.getUserSessionId();
				String urlIndex = KMBus.getServerName();
				if (isActivityLogin.equals("true")) {
					Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
					intent.putExtra("Tx_MessageId", "0x000001");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// 登录成功
					appcontext.setIsLoginSuccess("success");
				}
				Bundle bundle = new Bundle();
				bundle.putString("Tx_KassUserName", Tx_KassUserName);
				bundle.putString("cookid", SessionId);
				bundle.putString("ServerIpPort", urlIndex);
				Message msgBackMessage = Message.obtain();
				msgBackMessage.obj = bundle;
				// Passes the user name and the new session to MessageThread, which registers push
				// messaging.
				mHandlerBackMessage.sendMessage(msgBackMessage);
			} else {// false, 用户名和密码无效
				// Marks the login as not successful and clears remembered credentials, so later
				// automatic logins do not reuse them.
				appcontext.setIsLoginSuccess("true");
				changeSharedPreferences();

			}

			// Whatever the result, the page's resetlogin() script runs in the app's WebView if one
			// exists; the returned value is ignored.
			final WebView mWebView = appcontext.getWebView();

			if (mWebView != null) {
				mWebView.evaluateJavascript("resetlogin()", new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String value) {
					}
				});
			}

		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on every start command, before any session is created.
		KMBus.init(getApplicationContext());

		// 读用户名，密码等信息
		SharedPreferences sharedPreferences = getSharedPreferences(PreferencesLibName, MODE_PRIVATE);
		String lastlogin = sharedPreferences.getString("page_login", "");
		// A null intent comes from a START_STICKY restart, so credentials are read from the saved
		// JSON and no activity is opened. If page_login is empty or lacks a key, the JSONException
		// is only printed and fields keep their earlier values.
		if (intent == null) {
			isActivityLogin = "false";
			try {
				JSONObject json = new JSONObject(lastlogin);
				Tx_KassUserName = json.getString("Tx_KassUserName");
				Tx_ServerName = json.getString("Tx_ServerName");
				if (json.getString("Tx_KassPassword") != null) {
					Tx_KassPassword = json.getString("Tx_KassPassword");
				} else {
					Tx_KassPassword = "";
				}

				rememberhttps = json.getString("rememberhttps");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			// The network receiver marks its intent with isListenNetworkReceiver set to "true".
			// Any other intent is treated as coming from the login screen and must carry the
			// credentials as extras.
			String isListenNetworkReceiver = intent.getStringExtra("isListenNetworkReceiver");
			if (isListenNetworkReceiver != null && isListenNetworkReceiver.equals("true")) {
				// 由网络监听广播启动
				try {
					JSONObject json = new JSONObject(lastlogin);
					Tx_KassUserName = json.getString("Tx_KassUserName");
					Tx_ServerName = json.getString("Tx_ServerName");
					if (json.getString("Tx_KassPassword") != null) {
						Tx_KassPassword = json.getString("Tx_KassPassword");
					} else {
						Tx_KassPassword = "";
					}

					rememberhttps = json.getString("rememberhttps");
					isActivityLogin = "false";
				} catch (Exception e) {

					e.printStackTrace();
				}

			} else {
				// 由登录界面启动
				Tx_KassUserName = intent.getStringExtra("Tx_KassUserName");
				Tx_ServerName = intent.getStringExtra("Tx_ServerName");
				Tx_KassPassword = intent.getStringExtra("Tx_KassPassword");
				rememberhttps = intent.getStringExtra("rememberhttps");
				isActivityLogin = intent.getStringExtra("isActivity");
			}

		}
		// 若启动登录界面，和第一次启动，则需要连接服务器，获取cookid和url；两个线程每个服务只启动一次
		if (kt == null) {
			kt = new KassThread();
			kt.start();

			// 获取新消息线程
			MessageThread mt = new MessageThread();
			mt.start();
		}

		// 可连接网络，则和服务器推送服务连接
		if (isNetworkConnected(getApplicationContext())) {
			// 启动自动登录后台运行线程
			Bundle bundle = new Bundle();
			bundle.putString("Tx_KassUserName", Tx_KassUserName);
			bundle.putString("Tx_ServerName", Tx_ServerName);
			bundle.putString("Tx_KassPassword", Tx_KassPassword);
			bundle.putString("rememberhttps", rememberhttps);
			try {
				// Blocks the main thread until KassThread has its handler; after the first start
				// the latch is already open and this returns at once.
				mHandlerThreadReady.await();
				Message msg = Message.obtain();
				msg.obj = bundle;
				mHandlerThread.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// START_STICKY has the system recreate the service after it is killed, delivering the null
		// intent handled above.
		return START_STICKY;
	}

	/**
	 * Erases the saved user name, server and password only when rememberpass is "true", also
	 * switching rememberpass off. A missing rememberpass or Tx_ServerName key throws, leaving the
	 * preferences untouched.
	 */
	public void changeSharedPreferences() {
		SharedPreferences sharedPreferences = getSharedPreferences(PreferencesLibName, MODE_PRIVATE);
		String lastlogin = sharedPreferences.getString("page_login", "");

		if (lastlogin != null && lastlogin.length() > 0) {
			try {
				JSONObject json = new JSONObject(lastlogin);
				String rememberpass = json.getString("rememberpass");
				json.getString("Tx_ServerName");
				if (rememberpass.equals("true")) {

					json.put("Tx_KassPassword", "");
					json.put("rememberpass", "false");
					json.put("Tx_KassUserName", "");
					json.put("Tx_ServerName", "");
					String pageLogin = json.toString();
					SharedPreferences.Editor edit1 = sharedPreferences.edit();
					edit1.putString("page_login", pageLogin);
					edit1.commit();

				}
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
	}

	// 自动登录线程
	class KassThread extends Thread {

		@Override
		public void run() {
			// The Looper must be prepared before the Handler is built so the handler binds to this
			// thread's queue.
			Looper.prepare();
			mHandlerThread = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					Bundle bundle = (Bundle) msg.obj;
					String Tx_KassUserName = bundle.getString("Tx_KassUserName");
					String Tx_ServerName = bundle.getString("Tx_ServerName");
					String Tx_KassPassword = bundle.getString("Tx_KassPassword");
					String rememberhttps2 = bundle.getString("rememberhttps");
					boolean https = KStringTools.toBoolean(rememberhttps2);
					KLog.info("https = " + https);

					String URL = "";
					if (https) {
						URL = "https://";
						// 去掉http://或者https://前缀
						Tx_ServerName = Tx_ServerName.replaceFirst("http://", "");
						Tx_ServerName = Tx_ServerName.replaceFirst("https://", "");
						URL += Tx_ServerName;
					} else {
						URL = Tx_ServerName;
					}

					boolean result;
					try {
						result = KMBus.createSession(Tx_KassUserName, Tx_KassPassword, URL);

						Message msgCanLogin = Message.obtain();
						msgCanLogin.obj = result;
						// Waits 500 ms before posting the result. If createSession throws, nothing
						// is posted and the main thread gets no callback for this attempt.
						Thread.sleep(500);
						mHandlerCanLogin.sendMessage(msgCanLogin);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			};
			// Counting down after the assignment is what makes mHandlerThread visible to the
			// waiting onStartCommand.
			mHandlerThreadReady.countDown();

			Looper.loop();
		}

	}

	// 登录后，一有消息推送，就接收
	class MessageThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			// Looper.loop blocks for the life of the thread, so the handler is normally created
			// only once.
			while (true) {
				mHandlerBackMessage = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						Bundle bundle = (Bundle) msg.obj;
						String Tx_KassUserName = bundle.getString("Tx_KassUserName");
						String cookid = bundle.getString("cookid");
						String ServerIpPort = bundle.getString("ServerIpPort");

						// Registration runs only when the name, session id and server are all
						// present; each successful login builds a new AndroidPushMessage.
						if (Tx_KassUserName != null && cookid != null && ServerIpPort != null) {
							try {
								AndroidPushMessage apm = new AndroidPushMessage(Tx_KassUserName, KassRunBackService.this);
								apm.registered();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				};
				Looper.loop();

			}

		}
	}

	// 判断网络是否连接
	public boolean isNetworkConnected(Context context) {
		// Reports true only when there is an active network and it is available; a null context or
		// no active network gives false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	// 判断app是否启动（只检查最前面的任务）
	public boolean isAppRunning(Context context) {
		// Looks only at the most recent task and requires both its top activity and base activity
		// to report the compared package name.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Iterator<ActivityManager.RunningTaskInfo> iterator = am.getRunningTasks(100).iterator();
		if (iterator.hasNext()) {
			ActivityManager.RunningTaskInfo info = iterator.next();
			if (info.topActivity.getPackageName().equals("com.example.kassandroid")
					&& info.baseActivity.getPackageName().equals("com.example.kassandroid")) {

				return true;
			}

		}
		return false;
	}

}
