/*
 * Handles the broadcasts the JPush SDK sends for this app: registration IDs, custom messages,
 * received and opened notifications, rich-push callbacks and connection changes. onReceive logs
 * the extras through printBundle, then picks one branch by intent action; any exception inside is
 * caught and logged, so a bad intent never escapes the receiver. A new registration ID is upserted
 * into CacheDao under the deviceToken key, and messages and notifications raise the launcher badge
 * through setBadge, which branches on the device manufacturer. Custom messages are also forwarded
 * to MainActivity by local broadcast, but only while it is in the foreground.
 */
package com.nortalor.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.seltaza.OutworkCloud.BadgeUtils;
import com.seltaza.OutworkCloud.MainActivity;
import com.seltaza.OutworkCloud.R;
import com.nortalor.greendao.gen.CacheDaoModel;
import com.nortalor.greendao.utils.CacheDao;
import com.nortalor.greendao.utils.DaoRespModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";
    /**
     * Set at the start of every onReceive; setBadge and setBadgeNum read it, so they must only run
     * after onReceive has stored a context.
     */
    private Context context;
    /**
     * Compared by exact, case-sensitive equality against Build.MANUFACTURER in setBadge.
     */
    private final String HUAWEI = "HUAWEI";
    private final String Xiaomi = "Xiaomi";
    /**
     * Cache key under which addDeviceId stores the registration ID; every new ID lands in the same
     * single entry.
     */
    private final String key = "deviceToken";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first so the badge helpers called below see this call's context.
        this.context = context;
        Log.e(TAG,"[MyReceiver] Unhandled intent - 收到推送消息");
        Log.d("dddd","==========MyReceiver======BroadcastReceiver=======================");
        Log.d("dddd","=========intent:"+intent.getAction()+"======================");
        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs before any branch; a null bundle makes it throw, so the whole
            // intent ends in the catch below without any branch running.
            Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                // Each new registration ID replaces the stored one; see addDeviceId.
                addDeviceId(regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                // The badge is raised before forwarding, so it goes up even when MainActivity is
                // not in the foreground and nothing is forwarded.
                setBadge(bundle);
                processCustomMessage(context, bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
                // Notifications only raise the badge; the ID read above is used just for logging.
                setBadge(bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

                //打开自定义的Activity
                 Intent i = new Intent(context, MainActivity.class);
                 i.putExtras(bundle);
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context; CLEAR_TOP clears any activities above an existing MainActivity in its
                // task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            // Any exception from a branch, including one from a null bundle, is only logged and
            // the broadcast is otherwise dropped.
            Log.e(TAG, "[MyReceiver] " + intent.getAction() + " not handled", e);
        }

    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Typed getters are used for the notification ID and the connection flag because they hold
        // an int and a boolean, not strings; every other key is read with getString.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {//获 取 通 知 栏 ID
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {//获得自定义字段内容
                // An empty or missing extra adds nothing and moves on to the next key.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    // The extra is a JSON object; each of its pairs becomes one line, e.g.
                    // {"a":"1"} gives key:cn.jpush.android.EXTRA, value: [a - 1]. Invalid JSON is
                    // logged and adds nothing.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    //send msg to MainActivity
    private void processCustomMessage(Context context, Bundle bundle) {
        // Nothing is sent while MainActivity is not in the foreground; the message then only shows
        // up on the badge.
        if (MainActivity.isForeground) {
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_MESSAGE, message);
            // Extras are attached only when ExampleUtil.isEmpty returns false for them and they
            // parse to a JSON object with at least one key; otherwise the intent carries just the
            // message.
            if (!ExampleUtil.isEmpty(extras)) {
                try {
                    JSONObject extraJson = new JSONObject(extras);
                    if (extraJson.length() > 0) {
                        msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
                    }
                } catch (JSONException e) {

                }

            }
            // Only receivers registered with this LocalBroadcastManager for
            // MESSAGE_RECEIVED_ACTION get the intent; it stays within this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        }
    }



    /**
     * Shows the custom message as a notification and sets its badge count to 1 through a field
     * named extraNotification reached by reflection; nothing happens when the bundle has no
     * message. Notification.Builder.build needs API 16, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void setXiaoMiBadge(Context context, Bundle bundle){
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        Log.d(TAG,"=========setXiaoMiBadge========"+message+"==="+extras);
        if(message!=null){
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle("")
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon);
            Notification notification = builder.build();

            try {
                // On builds whose Notification lacks this field or method, reflection throws; the
                // stack trace is printed and the notification is still posted without the count.
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The fixed ID 10 makes each new message replace the previous notification instead of
            // stacking.
            mNotificationManager.notify( 10, notification);
        }
    }

    /**
     * Raises the launcher badge by one through the launcher's badge content provider; the count
     * lives in the static BadgeUtils.BadgeNum, so it grows across broadcasts, e.g. 0 becomes 1 on
     * the first message and 2 on the next. Needs the context field set by onReceive; any failure
     * of the provider call is printed and ignored.
     */
    public void setBadgeNum(){
        Log.d("dddd","===================setBadgeNum()========= ++ BadgeUtils.BadgeNum=============");
        try {
            Bundle bunlde = new Bundle();
            bunlde.putString("package", "com.seltaza.OutworkCloud");    //应用包名
            bunlde.putString("class", "com.seltaza.OutworkCloud.MainActivity");    //应用的launcher activity
            // Pre-increment sends the new value, and the counter stays increased even if the call
            // below then fails.
            bunlde.putInt("badgenumber", ++ BadgeUtils.BadgeNum);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bunlde);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBadge(Bundle bundle){
        String carrier = getManufacturer();
        // Only devices whose manufacturer exactly equals the HUAWEI or Xiaomi field get a badge;
        // any other device, or a differently cased name, gets none.
        if(carrier.equals(HUAWEI)){
            setBadgeNum();
        }
        if(carrier.equals(Xiaomi)){
            setXiaoMiBadge(context, bundle);
        }
    }

    private String getManufacturer(){
        String carrier = android.os.Build.MANUFACTURER;
        return carrier;
    }

    /**
     * Upserts the registration ID: a missing entry under key is created with both timestamps set
     * to now, while an existing one gets the new value and a fresh update time and keeps its
     * creation time. Both paths clear the save-to-file flag.
     */
    private void addDeviceId(String newValue){
        Log.e(TAG,"addDeviceId"+newValue);
        DaoRespModel<CacheDaoModel> queryResult = CacheDao.getInstance().queryByKey(key);
        Log.e(TAG,queryResult.isSuccess() +"isSuccess");
        // A null result means no entry exists yet, which selects the put branch below.
        CacheDaoModel model = queryResult.getResult();
        DaoRespModel result;
        if(model==null){

            model = new CacheDaoModel();
            model.setUpdateTime(new Date());
            model.setCreateTime(new Date());
            model.setCacheKey(key);
            model.setCacheValue(newValue);
            model.setIsSaveFile(false);
            result = CacheDao.getInstance().put(model);
        }else{
            model.setIsSaveFile(false);
            model.setCacheValue(newValue);
            model.setUpdateTime(new Date());
            result =  CacheDao.getInstance().update(model);
        }
        if (!result.isSuccess()) {

        }
    }
}
