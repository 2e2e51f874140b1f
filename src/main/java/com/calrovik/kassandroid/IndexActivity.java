/*
 * Hosts the single FileFragment that holds the app's WebView, and asks it to show the right page
 * again when the activity is reopened with a new intent.
 */
package com.calrovik.kassandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrovik.utils.FileFragment;

/** 应用入口：显示登录页或服务器页面 */
public class IndexActivity extends Activity {
	private FileFragment fileFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the activity is recreated, the framework restores the tagged fragment, so it is
		// looked up first to avoid adding a second one.
		fileFragment = (FileFragment) getFragmentManager().findFragmentByTag("file");
		if (fileFragment == null) {
			fileFragment = new FileFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, fileFragment, "file").commit();
		}
	}

	// 登录成功或点击通知后再次打开
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		fileFragment.show();
	}
}
