/*
 * Turns a list of path or URI strings into file paths for the "getPath" action. An entry that
 * already names an existing file is returned unchanged. Any other entry is resolved with
 * FileUtils.getRealPath and then compressed with FileUtils.compress, unless the resolved path
 * contains "compressCache". The paths come back as one JSON array string in input order.
 * Exceptions thrown while handling the action are reported through error as the JSON object built
 * by packError.
 */
package com.nortalor.plugins;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.nortalor.base.BaseApplication;
import com.nortalor.base.Constant;
import com.nortalor.utils.FileUtils;
import com.nortalor.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRealPathPlugin extends CordovaPlugin {
    private CallbackContext callbackContext;
    private static String ERROR_CODE_LABEL = "errorCode";
    private static String ERROR_MSG_LABEL = "errorMsg";
    private static String SUCCESS_FLAG_MSG = "success";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e("execute", "action--" + action + "   args  " + args.toString());
        this.callbackContext = callbackContext;
        try {
            if ("getPath".equals(action)) {
                // Exceptions from getRealPaths land in the catch below. After error is sent,
                // CordovaPlugin.execute still supplies the return value.
                return getRealPaths(args, callbackContext);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.callbackContext.error(packError(ex.getLocalizedMessage()));
        }
        return super.execute(action, args, callbackContext);
    }

    public boolean getRealPaths(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject options = args.optJSONObject(0);
        // A null options or a missing "uriList" throws here, and the throw is turned into a
        // packError reply in execute.
        JSONArray uris = options.getJSONArray("uriList");
        Log.d("aaaa", "=============getRealPaths：" + uris.toString());
        List<String> paths = new ArrayList<>();
        if (uris != null && uris.length() > 0) {
            for (int i = 0; i < uris.length(); i++) {
                // Non-string entries fail the cast and end the whole call in execute's catch. For
                // example, an existing "/sdcard/a.jpg" is kept as is, while a content URI is
                // resolved.
                String photoPath = StringUtils.trimNull((String) uris.get(i), "");
                File file = new File(photoPath);
                String realPath = photoPath;
                if (!file.exists()) {
                    realPath = FileUtils.getRealPath(cordova.getActivity(), Uri.parse(photoPath));
                    File file1 = new File(realPath);
                    //如果没有经压缩 则进行压缩
                    if (realPath.indexOf("compressCache") == -1) {
                        try {
                            file1 = FileUtils.compress(file1, BaseApplication.getInstance().getBaseContext());
                            realPath = file1.getPath();
                            Log.d("aaaa", "=============getRealPaths-==1===realPath：" + realPath);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    Log.d("aaaa", "=============getRealPaths-==2===realPath：" + realPath);
                }
                // Each input adds exactly one output, so positions in the result match positions
                // in uriList.
                paths.add(realPath);
            }
        }
        callbackContext.success(com.alibaba.fastjson.JSONArray.toJSONString(paths));
        return true;
    }

    private String packError(String msg) {
        Map<String, Object> errorInfo = new HashMap<>();
        // The reply has the form {"errorCode": Constant.ERROR_CODE, "success": false, "errorMsg":
        // msg}.
        errorInfo.put(ERROR_CODE_LABEL, Constant.ERROR_CODE);
        errorInfo.put(SUCCESS_FLAG_MSG, false);
        errorInfo.put(ERROR_MSG_LABEL, msg);
        return JSON.toJSONString(errorInfo);
    }
}
