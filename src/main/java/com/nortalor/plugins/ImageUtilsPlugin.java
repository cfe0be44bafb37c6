/*
 * Exposes three image-file operations to the web layer as a Cordova plugin: compressing an image,
 * deleting one and checking whether one exists. execute parses the raw argument string as a JSON
 * array, takes its first element as the request object, stores the callback context in a field and
 * dispatches on the action name. Each handler reads its path key from that object, reports through
 * the stored context, and returns true only when it sent a success result.
 */
package com.nortalor.plugins;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.nortalor.base.BaseApplication;
import com.nortalor.utils.FileUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtilsPlugin extends CordovaPlugin {

    /**
     * Set by execute before any handler runs; the handlers report success or error through this
     * field rather than taking the context as a parameter.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {

        boolean result = false;
        Log.d("aaaa","================ImageUtilsPlugin==========" + action +"============");
        Log.d("aaaa","========args:" + args);
        // Stays null when args is null or its first element is not a JSON object, so the request
        // ends with an error instead of reaching a handler.
        JSONObject jsonObject = null;
        if (args != null) {
            JSONArray jsonArray = new JSONArray(args);
            jsonObject = jsonArray.optJSONObject(0);
        }
        if (jsonObject == null) {
            callbackContext.error("传入数据为空");
        } else {
            mCallbackContext = callbackContext;
            if ("compressImage".equals(action)) {
                result = compressImage(jsonObject);
            } else if("delteImage".equals(action)){
                result = deleteImage(jsonObject);
            } else if ("imageExist".equals(action)) {
                result = imageExist(jsonObject);
            } else {
                // Any other action name falls through to the base CordovaPlugin implementation.
                result = super.execute(action, args, callbackContext);
            }
        }
        return result;
    }

    /**
     * 判断图片是否存在
     */
    private boolean imageExist(JSONObject jsonObject) {
        boolean result = false;
        JSONObject respJson = new JSONObject();
        String imgPath = null;
        try {
            // getString throws when "imagePath" is absent, and that exception's message becomes
            // the error result.
            imgPath = jsonObject.getString("imagePath");
        } catch (JSONException e) {
            mCallbackContext.error(e.getMessage());
            e.printStackTrace();
            return result;
        }

        if (TextUtils.isEmpty(imgPath)) {
            mCallbackContext.error("图片路径为空");
        } else {
            File file = new File(imgPath);
            boolean existFlag = false;
            // A path that is not an existing file is parsed as a URI and resolved through
            // FileUtils.getRealPath; it counts as existing only if the resolved path names an
            // existing file.
            if(!file.exists()) {
                imgPath = FileUtils.getRealPath(cordova.getActivity(), Uri.parse(imgPath));
                if(!TextUtils.isEmpty(imgPath)) {
                    File imgFile = new File(imgPath);
                    if (imgFile.exists()) {
                        existFlag = true;
                    }
                }
            } else {
                existFlag = true;
            }
            if(existFlag) {
                try {
                    respJson.put("isExist", true);
                    respJson.put("desc", "图片存在");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    respJson.put("isExist", false);
                    respJson.put("desc", "图片不存在");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A missing image is still a success result, with isExist false, so the only errors
            // here are a missing or empty path.
            mCallbackContext.success(respJson.toString());
            result = true;
        }
        return result;
    }

    /**
     * 压缩图片
     */
    private boolean compressImage(JSONObject jsonObject) {
        boolean result = false;
        String imgPath = null;
        try {
            imgPath = jsonObject.getString("picUrl");
        } catch (JSONException e) {
            mCallbackContext.error(e.getMessage());
            e.printStackTrace();
            return result;
        }

        if (TextUtils.isEmpty(imgPath)) {
            mCallbackContext.error("图片路径为空");
        } else {
            try {
                // For example "/external_files/DCIM/a.jpg" becomes
                // "/storage/emulated/0/DCIM/a.jpg" before the file is handed to
                // FileUtils.compress.
                imgPath = imgPath.replace("/external_files", "/storage/emulated/0");
                File scalFile = FileUtils.compress(new File(imgPath), BaseApplication.getInstance().getBaseContext());
                if (scalFile == null) {
                    mCallbackContext.error("图片压缩失败");
                } else {
                    // 删除原图，Pictures 目录下的除外
                    if(!imgPath.contains("Pictures")){
                        FileUtils.deleteFile(imgPath);
                    }
                    // The success result carries the compressed file's path, not the original's.
                    mCallbackContext.success(scalFile.getPath());
                    result = true;
                }
            } catch (Exception e) {
                mCallbackContext.error(e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 删除图片
     */
    private boolean deleteImage(JSONObject jsonObject){
        boolean result = false;
        String imgPath = null;
        try {
            imgPath = jsonObject.getString("picUrl");
        } catch (JSONException e) {
            mCallbackContext.error(e.getMessage());
            e.printStackTrace();
            return result;
        }
        File file = new File(imgPath);
        // Only an existing regular file is deleted; a directory or nonexistent path yields an
        // error that names the path.
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                mCallbackContext.success("删除图片：" + imgPath + "成功！");
                result = true;
            } else {
                mCallbackContext.error("删除图片：" + imgPath + "失败！");
            }
        } else {
            mCallbackContext.error("删除图片失败：" + imgPath + "不存在！");
        }
        return result;
    }
}
