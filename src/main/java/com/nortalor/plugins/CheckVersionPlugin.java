/*
 * Exposes two Cordova actions. "checkVersion" builds a string map from the options argument and
 * passes it to AppUtils.checkVersion: the map holds the entries of the "params" JSON string plus
 * "url" and "method". "getVersion" answers with the installed package's versionName. Any other
 * action is passed to CordovaPlugin.execute.
 */
package com.nortalor.plugins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.nortalor.utils.AppUtils;
import com.nortalor.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查APP版本的插件
 */
public class CheckVersionPlugin extends CordovaPlugin {
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Both helpers answer through this field rather than their parameter, so it must be set to
        // the current call before dispatching.
        this.callbackContext = callbackContext;
        if ("checkVersion".equals(action)) {
            return doCheckVersion(args, callbackContext);
        }else  if ("getVersion".equals(action)) {
            return getVersionName(args, callbackContext);
        }
        return super.execute(action, args, callbackContext);
    }

    /**
     * 版本更新检测
     */
    private boolean doCheckVersion(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject options = args.optJSONObject(0);
        // Missing options, or a missing key, take the defaults below.
        if (options == null) {
            options = new JSONObject();
        }
        // optString returns "" for a missing key, so an absent "params" skips parsing below.
        String params = StringUtils.trimNull(options.optString("params"), "");
        Map<String, String> paramObj = null;
        try {
            if (!StringUtils.isEmpty(params)) {
                // The value is a JSON object text, for example "{\"a\":\"1\"}", which gives a map
                // with a→"1". A parse failure is only logged and leaves paramObj null, so the
                // empty map below is used instead.
                paramObj = JSON.parseObject(params, Map.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (paramObj == null) {
            paramObj = new HashMap<>();
        }

        String method = StringUtils.trimNull(options.optString("method"), "post");
        String url = StringUtils.trimNull(options.optString("url"), "");
        // These are put after parsing, so "url" and "method" keys inside params are overwritten by
        // the option values.
        paramObj.put("url",url);
        paramObj.put("method", method);
        AppUtils.checkVersion(cordova.getActivity(), paramObj);
        // Success is sent as soon as AppUtils.checkVersion returns, without any result from it.
        this.callbackContext.success();
        return true;
    }

    /**
     * 获取版本号
     */
    private boolean getVersionName(JSONArray args, CallbackContext callbackContext) {
        this.callbackContext.success(getVersionName(cordova.getActivity()));
        return true;
    }

    private String getVersionName(Context ctx) {
        String versionName = null;
        try {
            PackageInfo info = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The fixed text is returned in place of the version and still reaches the caller
            // through success, not error.
            versionName = "获取版本号失败";
        }
        return versionName;
    }
}
