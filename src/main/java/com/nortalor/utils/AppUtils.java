/*
 * Starts an app update check through the version-check library. It posts the app type, the
 * installed version name and account fields from the caller's map to the URL given in that map,
 * and plugs in a custom prompt activity and a download service. getVersion supplies the installed
 * version string.
 */
package com.nortalor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.allenliu.versionchecklib.core.AllenChecker;
import com.allenliu.versionchecklib.core.VersionParams;
import com.allenliu.versionchecklib.core.http.HttpParams;
import com.nortalor.plugins.UpdateDialogActivity;
import com.nortalor.service.UpdateService;

import java.util.Map;

public class AppUtils {
    //版本检查
    public static void checkVersion(Activity activity,Map<String,String> params) {
        HttpParams httpParams = new HttpParams();
        httpParams.put("appType","1");
        httpParams.put("versionNo",getVersion(activity));//当前版本
        // accountNo and url go through trimNull with an empty default, while accountType and
        // sysUserId are put in exactly as the map returns them.
        httpParams.put("accountNo", StringUtils.trimNull(params.get("accountNo"),""));
        httpParams.put("accountType",params.get("accountType"));
        httpParams.put("sysUserId", params.get("sysUserId"));
        VersionParams.Builder builder = new VersionParams.Builder()
                .setRequestUrl(StringUtils.trimNull(params.get("url"),""))
                .setRequestParams(httpParams)
                .setCustomDownloadActivityClass(UpdateDialogActivity.class)//自定义版本更新提示页面
                .setService(UpdateService.class);//添加下载service
        // Any running UpdateService is stopped before the new check starts, so a download left
        // from an earlier check is not kept running beside the new one.
        activity.stopService(new Intent(activity,UpdateService.class));
        //设置是否静默下载
        builder.setSilentDownload(false);
        //设置是否在通知栏显示下载进度
        builder.setShowNotification(true);
        //设置是否显示下载对话框
        builder.setShowDownloadingDialog(true);
        //设置是否强制重新下载
        builder.setForceRedownload(true);
        //START VERSION CHECK
        AllenChecker.startVersionCheck(activity,builder.build());
    }
    /**
     * 获取APP版本名称，获取失败时返回 "1.0.0"
     */
    public static String getVersion(Context mContext) {
        String versionName = "1.0.0";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
