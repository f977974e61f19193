// Stand-in for the Baidu push SDK, which no package registry serves: the receiver base class the
// app's PushMessageReceiverEx extends. onReceive turns a broadcast into the matching callback,
// taking each argument from the extra named like the parameter; other actions are ignored.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    private static final String ACTION_PREFIX = "com.baidu.android.pushservice.action.";

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith(ACTION_PREFIX)) {
            return;
        }
        int errorCode = intent.getIntExtra("errorCode", 0);
        String requestId = intent.getStringExtra("requestId");
        switch (action.substring(ACTION_PREFIX.length())) {
            case "MESSAGE":
                onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("customContentString"));
                break;
            case "notification.CLICK":
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("customContentString"));
                break;
            case "notification.ARRIVED":
                onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("customContentString"));
                break;
            case "RECEIVE": {
                String method = intent.getStringExtra("method");
                if ("bind".equals(method)) {
                    onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("userId"),
                            intent.getStringExtra("channelId"), requestId);
                } else if ("unbind".equals(method)) {
                    onUnbind(context, errorCode, requestId);
                } else if ("set_tags".equals(method)) {
                    onSetTags(context, errorCode, intent.getStringArrayListExtra("successTags"),
                            intent.getStringArrayListExtra("failTags"), requestId);
                } else if ("del_tags".equals(method)) {
                    onDelTags(context, errorCode, intent.getStringArrayListExtra("successTags"),
                            intent.getStringArrayListExtra("failTags"), requestId);
                } else if ("list_tags".equals(method)) {
                    onListTags(context, errorCode, intent.getStringArrayListExtra("tags"), requestId);
                }
                break;
            }
            default:
                break;
        }
    }
}
