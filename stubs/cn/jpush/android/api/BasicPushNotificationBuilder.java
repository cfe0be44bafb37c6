/*
 * Stand-in for the JPush push SDK's notification builder (not served): holds the style that the
 * app sets; only the members the app uses.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
