/*
 * Turns an incoming message intent into a status-bar notification that opens IndexActivity when
 * tapped. onStartCommand reads the message extras and puts placeholder text in place of empty
 * content. It then asks isAppRunning whether the foreground task belongs to the app. If it does,
 * it only posts the notification; otherwise it posts one whose tap intent also carries the session
 * id and server name taken from KMBus. Both notification methods read the shared foruUser
 * separator and always post under notification id 0, so each new message replaces the previous
 * one.
 */
package com.calrovik.kassandroid;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import com.calrovik.client.kmbus.KMBus;

import java.util.Iterator;

//接收消息，启动activity
public class KassAndroidService extends Service {
	/**
	 * Separator placed between the content and the sender name in the notification text. The
	 * notification methods copy it into a local, so blanking it for one sender-less message leaves
	 * it intact for later messages.
	 */
	String foruUser = ";发送者:";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent carries no message, so no notification is posted for it.
		if (intent == null) {
			return super.onStartCommand(intent, 3, startId);
		}
		//获取page2消息标号，标题，内容
		String messageID = intent.getStringExtra("Pk_MessageId");
		String messageTitle = intent.getStringExtra("messageTitle");
		String messageFromUser = intent.getStringExtra("messageFromUser");
		String messageContent = intent.getStringExtra("messageContent");

		String cookid = intent.getStringExtra("cookid");
		
		String ServerIpPort = intent.getStringExtra("urlIndex");
		
		
		String ContentValue = null;
		// Null or empty content becomes the placeholder text; otherwise the notification text
		// would contain the word null or end right after its label.
		if (messageContent == null || messageContent.length() <= 0) {
			ContentValue = "无内容";
		} else {
			ContentValue = messageContent;
		}
		// 通知
		// 判断该app是否在运行中
		boolean isStartActivity = isAppRunning(this);
		// In the foreground case the tap intent only needs the message id; the other path also
		// attaches session extras.
		if (isStartActivity) {
			NotificationManagerMessage(messageID, messageTitle, ContentValue,
					messageFromUser);
		} else {
			NotificationManagerMessageAndStartActivity(messageID, messageTitle,
					ContentValue, messageFromUser, cookid,ServerIpPort);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// 判断app是否在运行当中（只检查最前面的任务）
	public boolean isAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first entry of getRunningTasks is examined, which is the most recent task. The
		// app counts as running only when both that task's top activity and base activity report
		// the package name compared here.
		Iterator<ActivityManager.RunningTaskInfo> iterator = am.getRunningTasks(100).iterator();
		if (iterator.hasNext()) {
			ActivityManager.RunningTaskInfo info = iterator.next();
			if (info.topActivity.getPackageName().equals(
					"com.example.kassandroid")
					&& info.baseActivity.getPackageName().equals(
							"com.example.kassandroid")) {

				return true;
			}

		}
		return false;
	}

	// 只发通知消息，不启动activity
	public void NotificationManagerMessage(String pkmessageid,
			String ptitle, String pcontent, String pfromuser) {

		String foruUser = this.foruUser; // 每条消息各自决定是否显示发送者
		// A missing sender blanks both the separator and the name, so the text ends right after
		// the content instead of showing an empty sender.
		if (pfromuser == null || pfromuser.length() <= 0) {
			foruUser = "";
			pfromuser = "";
		}
		// Without a message id nothing is posted, because that id is what IndexActivity receives
		// in the Tx_MessageId extra.
		if (pkmessageid != null && pkmessageid.length() > 0) {
			// 获取到通知的管理器
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// 跳转activity
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(this, IndexActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			intent.putExtra("Tx_MessageId", pkmessageid);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
			// its extras, so a tap always opens the newest message id.
			PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = new Notification.Builder(this)
			//设置标题
			.setContentTitle(ptitle)
			//设置消息内容
			.setContentText("消息内容:"+ pcontent + foruUser + pfromuser)
			//设置图标
			.setSmallIcon(R.drawable.ic_launcher)
			//设置pendingintent
			.setContentIntent(pendingintent)
			//屏幕闪烁
			.setLights(Color.GREEN, 3000, 1000)
			//设置提示文字
			.setTicker(ptitle)
			//创建消息
			.build();
			//点击消息后，取消消息
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The fixed id 0 makes each notification replace the one before it.
			manager.notify(0, notification);
		}
	}

	// 发通知消息，同时启动activity
	public void NotificationManagerMessageAndStartActivity(String pkmessageid,
			String ptitle, String pcontent, String pfromuser,String cookid,String ServerIpPort) {

		String foruUser = this.foruUser; // 每条消息各自决定是否显示发送者
		if (pfromuser == null || pfromuser.length() <= 0) {
			foruUser = "";
			pfromuser = "";
		}
		if (pkmessageid != null && pkmessageid.length() > 0) {
			// 获取到通知的管理器
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// 跳转activity
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(this, IndexActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			intent.putExtra("Tx_MessageId", pkmessageid);
			// The cookid and ServerIpPort arguments are overwritten here with KMBus's current
			// session id and server name. The values read from the incoming intent therefore never
			// reach the activity.
			cookid = KMBus.getUserSessionId();
			ServerIpPort = KMBus.getServerName();
			intent.putExtra("cookid", cookid);
			intent.putExtra("urlIndex", ServerIpPort);
			PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = new Notification.Builder(this)
			//设置标题
			.setContentTitle(ptitle)
			//设置消息内容
			.setContentText("消息内容:"+ pcontent + foruUser + pfromuser)
			//设置图标
			.setSmallIcon(R.drawable.ic_launcher)
			//设置pendingintent
			.setContentIntent(pendingintent)
			//屏幕闪烁
			.setLights(Color.GREEN, 3000, 1000)
			//设置提示文字
			.setTicker(ptitle)
			//创建消息
			.build();
			//点击消息后，取消消息
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			manager.notify(0, notification);
		}
	}
}
