/*
 * Starts and stops the background LocationService from the web page. startLocation reads the
 * account, base URL, interval and location type from the first argument, checks them and passes
 * them to the service in the start intent, while endLocation stops that service. Both actions
 * return true; other actions go to CordovaPlugin.execute.
 */
package com.nortalor.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.nortalor.entity.LocationUploadParams;
import com.nortalor.service.LocationService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLoatioinNewPlugin extends CordovaPlugin {

    private CallbackContext callbackContext;
    private String TAG = this.getClass().getName();
    /**
     * Kept from the last startLocation call and passed to the service under locationType.
     */
    private int locationType;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG,"BaiduLoatioinNewPlugin");
        this.callbackContext = callbackContext;
        boolean ret = true;
        if ("startLocation".equals(action)) {
            startLocation(args);
        } else if ("endLocation".equals(action)) {
            stopLocation();
        } else {
            ret = super.execute(action, args, callbackContext);
        }
        return ret;
    }

    private void stopLocation() {
        Log.e(TAG,"stopLocation");
        Intent intent = new Intent(cordova.getActivity(), LocationService.class);
        cordova.getActivity().stopService(intent);
    }

    private void startLocation(JSONArray args) {
        Log.e(TAG,"startLocation");
        // A missing or non-object first argument becomes an empty object, so the accountNo check
        // below fails first.
        JSONObject jsonObject = args.optJSONObject(0);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        // optInt yields 0 for an absent or non-numeric value and optString yields an empty string,
        // so absent options reach the checks below as 0 or empty.
        int locationInterval = jsonObject.optInt("locationInterval");
        String accountNo = jsonObject.optString("accountNo");
        String accountType = jsonObject.optString("accountType");
        String baseUrl = jsonObject.optString("baseUrl");
        locationType =jsonObject.optInt("locationType");

        Log.e("locationType",locationType+"AlocationType");
        // Fields are checked in this order and only the first empty one is reported, e.g. with
        // accountNo set but accountType and baseUrl empty, the error names accountType.
        if (TextUtils.isEmpty(accountNo)) {
            callbackContext.error("accountNo为空");
        }else if(TextUtils.isEmpty(accountType)){
            callbackContext.error("accountType为空");
        }else if(TextUtils.isEmpty(baseUrl)){
            callbackContext.error("baseUrl为空");
        }else{

            Intent intent = new Intent(cordova.getActivity(), LocationService.class);
            LocationUploadParams params = new LocationUploadParams();
            params.setBaseUrl(baseUrl);
            // An interval below 1, including the absent default 0, leaves whatever value
            // LocationUploadParams starts with.
            if (locationInterval >= 1) {
                params.setLocationInterval(locationInterval);
            }
            params.setAccountNo(accountNo);
            params.setAccountType(accountType);
            params.setBaseUrl(baseUrl);
            Bundle bundle = new Bundle();
            // The service reads the params under the key LocationUploadParams and the type under
            // locationType.
            bundle.putSerializable("LocationUploadParams", params);
            bundle.putInt("locationType",locationType);

            intent.putExtras(bundle);
            cordova.getActivity().startService(intent);

        }

    }

    private PluginResult getErrorPluginResult(String msg) {
        return new PluginResult(PluginResult.Status.ERROR, msg);
    }

}
