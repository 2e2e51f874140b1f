/*
 * Handles connectivity broadcasts by starting KassRunBackService with the isListenNetworkReceiver
 * flag, which makes the service reload the saved login and connect again. The service is started
 * only when exactly one of Wi-Fi and mobile data is connected.
 */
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
		// 设备没有的网络（如只有wifi的平板没有移动网络）算作未连接
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		wifiState = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();
		mobileState = mobileInfo == null ? NetworkInfo.State.DISCONNECTED : mobileInfo.getState();

		Intent ServiceIntent = new Intent(context, KassRunBackService.class);
		// 网络广播监听标志
		ServiceIntent.putExtra("isListenNetworkReceiver", "true");
		// Starts the service when Wi-Fi is off and mobile is on, or Wi-Fi is on and mobile is off.
		// With both connected no branch matches. With Wi-Fi down and mobile not connected, only
		// the empty last branch is reached.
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
