/*
 * Keeps a pushlet subscription open to the server and turns each pushed message id into a
 * notification. registered joins, listens in stream mode and subscribes to a per-user subject, and
 * unregistered undoes those steps in reverse. When the server aborts the connection, onAbort
 * retries the pair with pauses. When data arrives, onData fetches the message's title, sender and
 * content through KMBus and starts KassAndroidService unless the app is in front. The client and
 * the context are static, so every instance shares the most recently set ones.
 */
package com.calrovik.kassandroid;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;

import com.calrovik.client.kmbus.KMBus;
import com.calrovik.utils.KCodeTools;
import com.calrovik.utils.KLog;

import java.util.List;

import nl.justobjects.pushlet.client.PushletClient;
import nl.justobjects.pushlet.client.PushletClientListener;
import nl.justobjects.pushlet.core.Event;

//让客户端和服务器保持连接，发送消息
public class AndroidPushMessage extends Thread implements PushletClientListener {

    String aSubject = "";
    String pushURL = "";
    private static Context m_context;

    public AndroidPushMessage(String myaSubject, Context con) {
        // The user subject is Base64-encoded by KCodeTools before being appended to the fixed
        // prefix.
        aSubject = "/pushlet/kass/" + KCodeTools.encodeBASE64(myaSubject);
        pushURL = KMBus.getServerName() + "/kass/units/message/pushlet/pushlet.srv";
        m_context = con;
    }

    /**
     * Each call builds a new client and replaces the static one, so the previous client is no
     * longer reachable from this class.
     */
    public void registered() throws Exception {

        pushletClient = new PushletClient(pushURL);
        pushletClient.join();
        pushletClient.listen(this, "stream");
        pushletClient.subscribe(aSubject);
    }

    /**
     * Works on the shared client, so calling this before registered has ever run throws a
     * NullPointerException.
     */
    public void unregistered() throws Exception {

        pushletClient.stopListen();
        pushletClient.unsubscribe();
        pushletClient.leave();
    }

    private static PushletClient pushletClient = null;

    private static int AutoConnectionNumber = 5; //尝试自动重连接的次数

    //连接断开
    public void onAbort(Event theEvent) {
        Exception cautch_ex = null;
        // /服务器与客户端终止连接,客户端主动请求连接
        for (int i = 0; i <= AutoConnectionNumber; i++) {
            KLog.info("服务器与客户端终止连接,客户端主动请求连接");

            cautch_ex = null;
            try {
                // 连接已断开时离开或退订可能失败，仍要重新注册
                try {unregistered(); } catch (Exception ex) {}
                registered();
            } catch (Exception ex) {cautch_ex = ex; }
            if (cautch_ex != null) {
                KLog.error(cautch_ex);
                // Waits 30 seconds after every failure, including the last, so six failures block
                // this callback for about three minutes.
                try {Thread.sleep(30000); } catch (Exception e) {}
            } else {
                break;
            }
        }
    }

    /**
     * Heartbeats and errors are ignored; only onAbort triggers reconnection.
     */
    public void onHeartbeat(Event theEvent) {}

    public void onError(String theError) {}

    public void onData(Event theEvent) {
        String messageId = theEvent.getField("Pk_MessageId");
        // Events without a message id are dropped.
        if (messageId == null || messageId.length() == 0) {return; }

        //再查询数据库中的消息信息

        try {Thread.sleep(1 * 1000); } catch (Exception e) {}
        try {
            // The three remote calls run one after another and each result is cast to String; any
            // failure skips the notification and is only printed.
            String messageTitle = (String) KMBus.invokeAsAsyn("MessageModel", "getMessageTitle", new Object[]{messageId});
            String messageFromUser = (String) KMBus.invokeAsAsyn("MessageModel", "getMessageFrom", new Object[]{messageId});
            String messageContent = (String) KMBus.invokeAsAsyn("MessageModel", "getMessageContent", new Object[]{messageId});

            Intent intent = new Intent(m_context, KassAndroidService.class);//创建Service服务
            intent.putExtra("Pk_MessageId", messageId); //传递通知ID值
            intent.putExtra("messageTitle", messageTitle);
            intent.putExtra("messageFromUser", messageFromUser);
            intent.putExtra("messageContent", messageContent);


            // 判断APP是否处于退出状态。
            int status = getAppSatus(m_context, "com.example.kassandroid");
            // Status 1 (the package's task is in front) shows nothing; statuses 2 and 3 both start
            // KassAndroidService with the message extras.
            switch (status) { // 根据状态，做出相应提醒形式
                case (1):
                    // 1 代表前台运行
                    break;
                case (2):
                    m_context.startService(intent); // 2代表后台运行
                    break;
                case (3):
                    m_context.startService(intent); // 3代表进程被杀死
                    break;
            }


        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * 判断APP是否在后台运行。
     */
    public static boolean isBackground(Context con) {
        // Scans running processes for this app's package name; the result is true only if the
        // process is found and is not in the foreground, and a missing process gives false.
        ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runAppPro = am.getRunningAppProcesses();
        for (RunningAppProcessInfo ra : runAppPro) {
            if (ra.processName.equals(con.getPackageName())) {
                if (ra.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * 通过ActivityManager 的getRunningTasks方法获取当前正在运行的Activity
     */
    public boolean isAppRunning(Context con) {
        ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        // True only when one of up to 100 tasks has both its top and its base activity in that
        // package.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        boolean isAppRunning = false;
        for (RunningTaskInfo info : list) {
            if ((info.topActivity.getPackageName().equals("com.example.kassandroid")
                    && info.baseActivity.getPackageName().equals(
                    "com.example.kassandroid"))) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    /**
     * 通过getRunningTasks获取运行列表，判断状态。
     */
    public int getAppSatus(Context con, String packageName) {
        ActivityManager am = (ActivityManager) con
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 20 tasks. The first task is the one in front, so a match there gives 1; a
        // match further down gives 2; no match gives 3. For example, if the package's task is
        // second in the list, the first check fails and the loop returns 2.
        List<RunningTaskInfo> list = am.getRunningTasks(20);
        if (!list.isEmpty() && list.get(0).topActivity.getPackageName().equals(packageName)) {
            return 1;  // 1 代表前台运行。
        }
        for (RunningTaskInfo info : list) { // 遍历，若task 的栈顶activity 相同，则代表app正常运行。
            if (info.topActivity.getPackageName().equals(packageName) ) {
                return 2; // 代表在后台运行。
            }
        }
        return 3; // /代表应用进程被杀
    }


}
