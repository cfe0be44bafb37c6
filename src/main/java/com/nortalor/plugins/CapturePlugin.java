/*
 * Lets the web page take or pick photos: pickerImage checks the options from the first argument,
 * passes them as PickImageParams to CaptureTransparentActivity and waits for its result.
 * onActivityResult turns that result into the callback's answer: an error with the activity's msg
 * on failure or cancel, or an object with the file paths and photo origin on success. The callback
 * from the last execute call is kept in a field between the two steps.
 */
package com.nortalor.plugins;

import android.content.Intent;
import android.os.Bundle;

import com.seltaza.OutworkCloud.CaptureTransparentActivity;
import com.nortalor.entity.PickImageParams;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.model.InvokeParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks or takes photos through CaptureTransparentActivity.
 */
public class CapturePlugin extends CordovaPlugin {
    private String TAG = this.getClass().getName();
    private TakePhoto takePhoto;
    /**
     * Replaced on every execute, so onActivityResult answers the most recent call.
     */
    private CallbackContext callbackContext;
    private InvokeParam invokeParam;
    /**
     * CaptureTransparentActivity answers with one of the three result codes below.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 123;

    /**
     * Used for startActivityForResult and checked in onActivityResult, so results of other
     * requests are ignored.
     */
    public static final int RESULT_CODE_PICK_IMAGE_CANCEL = 124;
    public static final int RESULT_CODE_PICK_IMAGE_SUCCESS = 125;
    public static final int RESULT_CODE_PICK_IMAGE_FAIL = 126;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        boolean ret = true;
        if ("pickerImage".equals(action)) {
            pickImage(args);
        } else {
            ret = super.execute(action, args, callbackContext);
        }

        return ret;
    }

    private void pickImage(JSONArray args) {

        JSONObject object = args.optJSONObject(0);
        // Without an options object nothing is started or reported.
        if(object!=null){
            int maxSelection = object.optInt("maxSelection");
            String fileName = object.optString("fileName");
            int saveToPhotoAlbum = object.optInt("saveToPhotoAlbum");
            int sourceType = object.optInt("sourceType");

            // sourceType must be 1 to 3; optInt gives 0 when it is absent, so e.g. {} is rejected
            // with the sourceType error.
            if(sourceType >= 1&&sourceType<=3){
                PickImageParams params = new PickImageParams();
                params.setFileName(fileName);
                params.setMaxSelection(maxSelection);
                params.setSaveToPhotoAlbum(saveToPhotoAlbum);
                params.setSourceType(sourceType);
                Intent intent = new Intent(cordova.getActivity(), CaptureTransparentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("PickImageParams", params);
                intent.putExtras(bundle);
                // Passing this plugin as the result receiver is what routes the activity's answer
                // to onActivityResult below.
                cordova.startActivityForResult(this, intent, REQUEST_CODE_PICK_IMAGE);
            }else{
                callbackContext.error("sourceType 值错误");
            }

        }
    }

    private PluginResult getErrorPluginResult(String msg) {
        return new PluginResult(PluginResult.Status.ERROR, msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            String msg;
            // Fail and cancel both reach the page as errors carrying the msg extra; a result code
            // outside the three sends nothing.
            switch (resultCode) {
                case RESULT_CODE_PICK_IMAGE_FAIL: {
                    msg = intent.getStringExtra("msg");
                    callbackContext.sendPluginResult(getErrorPluginResult(msg));
                }
                break;
                case RESULT_CODE_PICK_IMAGE_CANCEL: {
                    msg = intent.getStringExtra("msg");
                    callbackContext.sendPluginResult(getErrorPluginResult(msg));
                }
                break;

                case RESULT_CODE_PICK_IMAGE_SUCCESS: {

                    // Success resolves with {fileList, photoOrigin}, taken from the paths and
                    // photoOrigin extras.
                    ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                    String type = intent.getStringExtra("photoOrigin");
                    Map<String,Object> map = new HashMap<>();
                    map.put("fileList",paths);
                    map.put("photoOrigin",type);
                    callbackContext.success(new JSONObject(map));
                }
                break;

            }
        }

    }
}
