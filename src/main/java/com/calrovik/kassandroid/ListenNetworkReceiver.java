package com.calrovik.kassandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ListenNetworkReceiver extends BroadcastReceiver {
	NetworkInfo.State wifiState = null;
	NetworkInfo.State mobileState = null;

	@Override
	public void onReceive(Context context, Intent intent) {
//判断网络状态，wifi，mobile
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiState = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		mobileState = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState();

		Intent ServiceIntent = new Intent(context, KassRunBackService.class);
		// 网络广播监听标志
		ServiceIntent.putExtra("isListenNetworkReceiver", "true");
		if (wifiState != null && mobileState != null
				&& NetworkInfo.State.CONNECTED != wifiState
				&& NetworkInfo.State.CONNECTED == mobileState) {
			// 开启服务
			context.startService(ServiceIntent);
		} else if (wifiState != null && mobileState != null
				&& NetworkInfo.State.CONNECTED == wifiState
				&& NetworkInfo.State.CONNECTED != mobileState) {
			// 开启服务
			context.startService(ServiceIntent);
		} else if (wifiState != null && mobileState != null
				&& NetworkInfo.State.CONNECTED != wifiState) {
			// 断网
		}
	}

}
