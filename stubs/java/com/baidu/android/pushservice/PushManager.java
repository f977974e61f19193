// Stand-in for the Baidu push SDK, which no package registry serves: only the members the app
// calls, as no-ops that never throw.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void setNotificationBuilder(Context context, int builderId, CustomPushNotificationBuilder builder) {
    }
}
