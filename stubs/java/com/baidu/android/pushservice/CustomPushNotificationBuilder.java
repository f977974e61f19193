// Stand-in for the Baidu push SDK, which no package registry serves: only the members the app
// calls; the builder just keeps the values it is given.
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {

    public final int layoutId;
    public final int iconId;
    public final int titleId;
    public final int textId;
    public int notificationFlags;
    public int notificationDefaults;
    public int statusbarIcon;
    public int layoutDrawable;
    public String notificationSound;
    public String channelId;
    public String channelName;

    public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.titleId = titleId;
        this.textId = textId;
    }

    public void setNotificationFlags(int flags) {
        this.notificationFlags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        this.notificationDefaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        this.statusbarIcon = icon;
    }

    public void setLayoutDrawable(int drawable) {
        this.layoutDrawable = drawable;
    }

    public void setNotificationSound(String sound) {
        this.notificationSound = sound;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
