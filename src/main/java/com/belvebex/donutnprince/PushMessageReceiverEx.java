package com.belvebex.donutnprince;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;

import hk.com.torvoria.android.lib.view.AbacusActivityView;

import java.util.List;

/**
 * Push receiver that mirrors each arriving push as a local notification. Most other callbacks only
 * log their name.
 */
public class PushMessageReceiverEx extends PushMessageReceiver {

    /**
     * Wake lock timeout in milliseconds, so the screen is kept on for about three seconds.
     */
    private final int WAKE_UP_TIME = 3000;

    private final String channelName = "com.belvebex.donutnprince";
    private String channelId = "com.belvebex.donutnprince";

    /**
     * 绑定请求的结果通过onBind返回。
     *
     * @param context
     *            BroadcastReceiver的执行Context
     * @param errorCode
     *            绑定接口返回值，0 - 成功
     * @param appid
     *            应用id。errorCode非0时为null
     * @param userId
     *            应用user id。errorCode非0时为null
     * @param channelId
     *            应用channel id。errorCode非0时为null
     * @param requestId
     *            向服务端发起的请求id。
     */
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // Error code 0 means the bind succeeded. Only then are the channel id and the other values
        // non-null.
        if (errorCode == 0) {
            // The push channel id is handed on as the device token and kept on this receiver.
            AbacusActivityView.setMessageDeviceToken(channelId);
            this.channelId = channelId;
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context
     *            上下文
     * @param message
     *            推送的消息
     * @param customContentString
     *            自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        System.out.println("onMessage");
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        System.out.println("onNotificationClicked");
    }

    /**
     * 接收通知到达的函数。
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        // 处理自己的接收到消息逻辑
        System.out.println("onNotificationArrived");
        // Every arriving push posts a new notification, built from its title and description.
        sendNotification(context, title, description);


    }

    /**
     * 接收Unbind请求的函数。
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        System.out.println("onUnbind");
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        System.out.println("onSetTags");

    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        System.out.println("onDelTags");


    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        System.out.println("onListTags");

    }

    /**
     * Registers a custom layout builder with the push SDK under builder id 1, then posts its own
     * compat notification.
     */
    public void sendNotification(Context context, String title, String description) {
        String packageName = context.getApplicationContext().getPackageName();

        Resources resource = context.getResources();

        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(resource
                .getIdentifier("notification_custom_builder", "layout", packageName),
                resource
                    .getIdentifier("notification_icon", "id", packageName),
                resource
                        .getIdentifier("notification_title", "id", packageName),
                resource
                        .getIdentifier("notification_text", "id", packageName));

//Notification Flags
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);

//Notification Default (Vibration)
        cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);

//Status bar icon
        cBuilder.setStatusbarIcon(R.drawable.ic_push);

//LayoutDrawable( That's the large icon shown in the layout )
        cBuilder.setLayoutDrawable(resource.getIdentifier(
                "simple_notification_icon", "drawable", packageName));


// Sound (the sound can be a custom sound, in that case internal resource path should be passed as a string)
        cBuilder.setNotificationSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6").toString());

//(For android devices with android version >= 8)
        cBuilder.setChannelId("testId");

// (For android devices with android version >= 8)
        cBuilder.setChannelName("testName");

//Set the custom builder.
        PushManager.setNotificationBuilder(context, 1, cBuilder);
        // The flags reuse an existing activity at the top instead of stacking another one.
        // NEW_TASK is needed because a receiver context has no task.
        Intent intent = new Intent(context, ProjectZeroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags, so each post reuses the same pending intent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification shows only in an existing channel; creating it again is a
        // no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(packageName, channelName, NotificationManager.IMPORTANCE_HIGH));
        }
        // The compat notification uses the package name as its channel id, not the ids given to
        // the custom builder above.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, packageName)
                        .setSmallIcon(R.drawable.ic_push)
                        .setContentTitle(title)
                        .setContentText(description)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        PowerManager mPowerManager =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean interactive = mPowerManager.isInteractive();
        // Wake the screen only when the device is not interactive. Both locks use the timeout so
        // they release on their own.
        if (!interactive) {
            PowerManager.WakeLock screenWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, packageName);
            screenWakeLock.acquire(WAKE_UP_TIME);
            PowerManager.WakeLock cpuWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, packageName);
            cpuWakeLock.acquire(WAKE_UP_TIME);
        }
        // A fixed id of 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
