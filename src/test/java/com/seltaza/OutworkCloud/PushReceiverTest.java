/*
 * Delivers push broadcasts to the app the way the push service does, then checks the outcome.
 * Registration ids are stored under deviceToken in CacheDao. Custom messages are forwarded on the
 * local broadcast channel while the activity is resumed. Notifications and badge counts depend on
 * the manufacturer, and an opened notification starts MainActivity. setUp starts the app, then
 * registers a local receiver that collects every forwarded intent.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.nortalor.greendao.utils.CacheDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private App app;
    private Application ctx;
    /**
     * Every intent forwarded on MESSAGE_RECEIVED_ACTION, in arrival order.
     */
    private final List<Intent> forwarded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = App.start();
        ctx = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                forwarded.add(intent);
            }
        }, new IntentFilter(MainActivity.MESSAGE_RECEIVED_ACTION));
    }

    /** Delivers a push broadcast to the app as the push service does. */
    private void push(String action, String... extras) {
        // Extras must come as key/value pairs, read two at a time.
        Intent intent = new Intent("cn.jpush.android.intent." + action).setPackage(ctx.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ctx.sendBroadcast(intent);
        // Idling runs the receiver before the caller asserts anything.
        App.idle();
    }

    private static String token() {
        return CacheDao.getInstance().queryByKey("deviceToken").getResult().getCacheValue();
    }

    @Test
    public void registrationStoredAndMessageForwarded() throws Exception {
        push("REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "reg-1");
        assertEquals("reg-1", token());
        Long row = CacheDao.getInstance().queryByKey("deviceToken").getResult().getId();
        push("REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "reg-2");
        assertEquals("reg-2", token());
        // The second registration updates the same row instead of adding a new one, so the id is
        // unchanged.
        assertEquals(row, CacheDao.getInstance().queryByKey("deviceToken").getResult().getId());

        push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "hello", "cn.jpush.android.EXTRA", "{\"orderId\":\"7\"}");
        assertEquals(1, forwarded.size());
        assertEquals("hello", forwarded.get(0).getStringExtra("message"));
        assertEquals("{\"orderId\":\"7\"}", forwarded.get(0).getStringExtra("extras"));

        push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "plain", "cn.jpush.android.EXTRA", "{}");
        // An empty JSON object as the extra is forwarded with no extras entry.
        assertNull(forwarded.get(1).getStringExtra("extras"));

        app.controller.pause();
        // After pause, messages are no longer forwarded, so the count stays at 2.
        push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "while paused");
        assertEquals(2, forwarded.size());
    }

    @Test
    public void manufacturerBadges() throws Exception {
        // MANUFACTURER is a global static. The old value is restored in finally so later tests see
        // the original.
        String maker = Build.MANUFACTURER;
        try {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
            push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "new order");
            // For the first manufacturer the message is posted as notification 10 with its text,
            // and the badge count stays at 0.
            Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
            assertEquals("new order", shadowOf(n).getContentText().toString());
            assertEquals(0, BadgeUtils.BadgeNum);

            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
            push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "one");
            push("NOTIFICATION_RECEIVED", "cn.jpush.android.ALERT", "two");
            // For the second manufacturer each message and each notification raises the badge,
            // giving 2 after one of each; resuming resets it.
            assertEquals(2, BadgeUtils.BadgeNum);
            app.controller.pause().resume();
            assertEquals(0, BadgeUtils.BadgeNum);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void openedNotificationOpensMainActivity() throws Exception {
        shadowOf(ctx).clearNextStartedActivities();
        push("NOTIFICATION_OPENED", "cn.jpush.android.EXTRA", "{\"page\":\"orders\"}");
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"page\":\"orders\"}", started.getStringExtra("cn.jpush.android.EXTRA"));
        // FLAG_ACTIVITY_CLEAR_TOP lets an existing MainActivity come forward with the activities
        // above it cleared.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        String before = token();
        // Broadcasts without their extras change nothing: the token stays the same and no activity
        // is started.
        ctx.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION").setPackage(ctx.getPackageName()));
        ctx.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(ctx.getPackageName()));
        App.idle();
        assertEquals(before, token());
        assertNull(shadowOf(ctx).getNextStartedActivity());
    }
}
