/*
 * Posts a notification for a download, taking the file name and current path from the starting
 * intent; tapping the notification opens DownloadActivity.
 */
package com.calrovik.kassandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

public class DownloadRemindService extends Service {

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // 系统重启服务时没有要提醒的下载
    if (intent == null) {
        return super.onStartCommand(intent, flags, startId);
    }
    String fileName = intent.getStringExtra("kassFileName");

    String currentPath = intent.getStringExtra("currentPath");


    // 创建NotificationManager
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // 设置通知的事件消息
    CharSequence contentTitle = fileName;
    CharSequence contentText = currentPath;
    // 设置通知消息图标
    int icon =  R.drawable.download2;
    //点击通知执行的动作
    Intent notificationIntent = new Intent(this, DownloadActivity.class);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one pending intent.
    PendingIntent contentIntent = PendingIntent .getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    // 创建通知对象

    Notification notification = new Notification.Builder(this)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(icon)
            .setContentIntent(contentIntent).setLights(Color.GREEN, 3000, 2000)
            .setTicker("我的下载:" + fileName).build();
    // The notification is removed once it is tapped.
    notification.flags = Notification.FLAG_AUTO_CANCEL;

    // The fixed id 0 means each new download replaces the previous notification instead of adding
    // another one.
    manager.notify(0, notification);

    return super.onStartCommand(intent, flags, startId);
}
@Override
public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, not bound.
    return null;
}

}
