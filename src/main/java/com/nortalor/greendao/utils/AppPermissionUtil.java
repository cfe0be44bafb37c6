/*
 * Runtime-permission helper: static methods start a permission request from an Activity or a
 * Fragment, and doNext turns the matching result into a call on a PermissionCallback. The caller
 * passes the same request code to the request method and to doNext, together with the requestCode
 * and grant array received in the host's permission-result callback. On the fragment path the
 * callback may also fire immediately, without any later result.
 */
package com.nortalor.greendao.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * 功能描述： 权限管理工具类
 */
public class AppPermissionUtil {
    /**
     * Public instance field with its own accessors; none of the static methods read or write it.
     */
    public String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public interface PermissionCallback {
        void onGetPermissionSuccess();

        void onGetPermissionFailed();
    }

    /**
     * 获取权限--> 请求code
     * @param activity
     * @param permission
     * @param permissionRequestCode
     */
    public static void getPermission(Activity activity, String[] permission, int permissionRequestCode) {
        // Requests without any SDK check, unlike the fragment variant, and never touches a
        // callback; the outcome arrives in the activity's permission-result method.
        ActivityCompat.requestPermissions(activity, permission, permissionRequestCode);
    }

    /**
     * 获取权限(直接获取权限，可以一次性获取多个，一次通过)
     * 在fragment中离开后直接用此方式
     *
     * @param fragment
     * @param permission
     * @param permissionRequestCode
     * @param permissionCallback
     */
    public static void getFragementPermission(
            Fragment fragment,
            String[] permission,
            int permissionRequestCode,
            PermissionCallback permissionCallback) {
        // Below Android 6.0 (API 23), permissions are granted at install, so success is reported
        // at once. From 6.0 on, the result comes later through the fragment and must be handed to
        // doNext.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permission,
                    permissionRequestCode);
        } else if (permissionCallback != null) {
            permissionCallback.onGetPermissionSuccess();
        }
    }

    /**
     * 检查权限
     * @param permissionRequestCode
     * @param requestCode
     * @param grantResults
     * @param permissionCallback
     */
    public static void doNext(
            int permissionRequestCode,
            int requestCode,
            int[] grantResults,
            PermissionCallback permissionCallback) {
        if (permissionCallback != null) {
            // A different request code, a null array or an empty array ends with neither callback
            // being called.
            if (requestCode == permissionRequestCode
                    && grantResults != null
                    && grantResults.length > 0) {
                // Only grantResults[0] is checked, so when several permissions were requested, the
                // remaining entries do not affect which callback runs.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.onGetPermissionSuccess();
                } else {
                    permissionCallback.onGetPermissionFailed();
                }
            }
        }
    }
}
