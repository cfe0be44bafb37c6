/*
 * Serves as the Cordova host activity. It sets up push notifications, a local message receiver and
 * badge reset, then loads launchUrl. On Android M and later it loads at once only if write storage
 * is granted; otherwise it loads after the permission result. That result flows through
 * onRequestPermissionsResult into AppPermissionUtil.doNext and then filePermissionCallback, which
 * loads the page or asks again, and notifies an optional IPermissions listener. onResume and
 * onPause toggle the static isForeground and forward to the push SDK. onResume also stores the
 * push registration ID in the cache and resets the badge, and onDestroy undoes the receiver
 * registration and closes the database.
 */
package com.seltaza.OutworkCloud;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.nortalor.base.BaseApplication;
import com.nortalor.db.CloudDbManager;
import com.nortalor.greendao.gen.CacheDaoModel;
import com.nortalor.greendao.utils.AppPermissionUtil;
import com.nortalor.greendao.utils.CacheDao;
import com.nortalor.greendao.utils.DaoRespModel;
import com.nortalor.jpush.ExampleUtil;
import android.support.v4.content.LocalBroadcastManager;
import com.nortalor.utils.SdkTools;

import java.util.Date;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    private MessageReceiver mMessageReceiver;
    /**
     * The receiver listens only through LocalBroadcastManager, so senders must post this action
     * locally; a global broadcast won't reach it.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Static, so one flag is shared by all instances. It is true only between onResume and
     * onPause.
     */
    public static boolean isForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application's own activity list.
        BaseApplication.getInstance().addActivity(MainActivity.this);

        initNotification();
        registerMessageReceiver();
        getManufacturer();
        SdkTools.initSdk(MainActivity.this);

        Bundle bundle = getIntent().getExtras();
        // When the "cdvStartInBackground" extra is true, the task is sent to the back, but the
        // page still loads according to the permission check below.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Below API 23, permissions are granted at install time, so the page loads straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("permision", "6.0及以上");
            // 检查该权限是否已经获取
            int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
            // MOUNT_UNMOUNT_FILESYSTEMS is granted to system apps only, so only the write
            // permission decides whether the page loads now.
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                // In this branch loadUrl is left to filePermissionCallback, so the page stays
                // blank until the write permission is granted.
                requestPermissioin();
                Log.e("permission", "need");
            } else {
                Log.e("permission", "no  need");
                loadUrl(launchUrl);
            }
        } else {
            loadUrl(launchUrl);
            Log.e("permision", "6.0以下");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The dialog's only button closes the activity. It is used when the system will no longer show
     * the permission prompt.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.launcher_name))
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        MainActivity.this.finish();
                    }
                }).create().show();

    }

    //申请的请求码
    private final int CODE_REQUEST_STORAGE = 12;

    /**
     * Also called again from the failure callback, so each denial that still allows a prompt shows
     * it again.
     */
    private void requestPermissioin() {
        // Camera, audio and mount are requested in the same prompt, but the grant check in onCreate
        // looks only at the write storage permission.
        AppPermissionUtil.getPermission(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, CODE_REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //权限请求回执调用入口,注意添加之后需要在requestCode中添加相应的code→permissionCallback绑定关系
        switch (requestCode) {
            // Only this request code is routed to a callback; any other code is handled by super
            // alone.
            case CODE_REQUEST_STORAGE:
                AppPermissionUtil.doNext(CODE_REQUEST_STORAGE, requestCode, grantResults, filePermissionCallback);
                break;
        }
    }

    /**
     * Success loads the page that onCreate held back. Both outcomes then tell iPermissionsResult,
     * if one is set.
     */
    private AppPermissionUtil.PermissionCallback filePermissionCallback = new AppPermissionUtil.PermissionCallback() {
        @Override
        public void onGetPermissionSuccess() {
            loadUrl(launchUrl);
            Log.e("permission", "onGetPermissionSuccess");
            if (iPermissionsResult != null) {
                iPermissionsResult.success();
            }
        }

        @Override
        public void onGetPermissionFailed() {
            //如果是被拒绝，判断是否勾选了不再提醒，因为shouldShowRequestPermissionRationale只有在权限被拒绝的情况下才会返回true
            //所以这里的意思就是，当勾选不再提醒的时候就不会弹框提醒了，因为已经有一个拒绝，再次请求就不会弹框了，调用showAlertDialog引导用户开启权限即可
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") && !ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.MOUNT_UNMOUNT_FILESYSTEMS")) {
                Log.e("permission", "拒绝不再提醒");
                showAlertDialog("请在设置-权限管理中开启读写文件权限,再重新打开应用");
            } else {
                Log.e("permission", "拒绝");
                requestPermissioin();
            }
            if (iPermissionsResult != null) {
                iPermissionsResult.failed();
            }
            Log.e("permission", "onGetPermissionFailed");
        }
    };
    /**
     * Holds a single listener slot, which may be null. setiPermissionsResult replaces any earlier
     * listener.
     */
    private IPermissions iPermissionsResult;

    public void setiPermissionsResult(IPermissions iPermissionsResult) {
        this.iPermissionsResult = iPermissionsResult;
    }

    public interface IPermissions {
        void success();

        void failed();
    }

    @Override
    protected void onResume() {
        isForeground = true;
        JPushInterface.onResume(MainActivity.this);
        // The registration ID is written to the cache on every resume, overwriting the stored
        // value.
        String deviceToken = JPushInterface.getRegistrationID(getApplicationContext());
        Log.e(TAG, "deviceId" + deviceToken);
        addDeviceId(deviceToken);
        // Clears the badge each time the activity comes to the front, as well as on create.
        getManufacturer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.e("Pause", "Pause");
        isForeground = false;
        JPushInterface.onPause(MainActivity.this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Pairs with registerMessageReceiver in onCreate, and must use the same
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Closes the shared database when this activity is destroyed.
        CloudDbManager.getInstance().closeDB();
        super.onDestroy();
    }


    /**
     * 注册MessageReceiver
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * 推送监听
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                    // The extras line is added only when the extras string is non-empty.
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * 设置推送
     */
    private void initNotification() {
        Log.e(TAG, "initNotification");
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(MainActivity.this);
        builder.statusBarDrawable = R.drawable.icon;
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        /**
         * 设置震动、响铃、铃灯的使用场景：
         */
        builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        JPushInterface.setPushNotificationBuilder(-1, builder);
    }

    private final String key = "deviceToken";

    /**
     * Works as an upsert on the "deviceToken" key. If no row exists, it creates one with both
     * timestamps set; otherwise it updates the value and updateTime, and isSaveFile is set false
     * in both cases.
     */
    private void addDeviceId(String deviceId) {
        Log.e(TAG, "deviceToken" + deviceId);
        DaoRespModel<CacheDaoModel> daoRespModel = CacheDao.getInstance().queryByKey(key);
        Log.e(TAG, daoRespModel.isSuccess() + "isSuccess");
        CacheDaoModel cacheDaoModel = daoRespModel.getResult();
        DaoRespModel result;
        if (cacheDaoModel == null) {
            cacheDaoModel = new CacheDaoModel();
            cacheDaoModel.setUpdateTime(new Date());
            cacheDaoModel.setCreateTime(new Date());
            cacheDaoModel.setCacheKey(key);
            cacheDaoModel.setCacheValue(deviceId);
            cacheDaoModel.setIsSaveFile(false);
            result = CacheDao.getInstance().put(cacheDaoModel);
        } else {
            cacheDaoModel.setIsSaveFile(false);
            cacheDaoModel.setCacheValue(deviceId);
            cacheDaoModel.setUpdateTime(new Date());
            result = CacheDao.getInstance().update(cacheDaoModel);
        }
        if (!result.isSuccess()) {
        }
    }

    private final String HUAWEI = "HUAWEI";

    /**
     * 华为设备上清零角标
     */
    private void getManufacturer() {
        // The shared BadgeUtils.BadgeNum is zeroed on every device, but only a manufacturer string
        // exactly equal to HUAWEI (case-sensitive) triggers the launcher call.
        BadgeUtils.BadgeNum = 0;
        if (Build.MANUFACTURER.equals(HUAWEI)) {
            setBadgeNum(BadgeUtils.BadgeNum);
        }
    }

    /**
     * 角标设置
     */
    public void setBadgeNum(int num) {
        try {
            Bundle bunlde = new Bundle();
            bunlde.putString("package", "com.seltaza.OutworkCloud");
            bunlde.putString("class", "com.seltaza.OutworkCloud.MainActivity");
            bunlde.putInt("badgenumber", num);
            // Calls the launcher content provider method "change_badge" with the package, activity
            // class and count. Any exception is printed and ignored, so a device lacking this
            // provider doesn't crash the activity.
            this.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bunlde);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
