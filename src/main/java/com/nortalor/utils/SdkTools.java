/*
 * Starts the Weipos SDK and, once it reports ready, copies deviceType, en and mCode from its
 * device-info JSON into public static fields. Initialisation is asynchronous, so these fields stay
 * null until onInitOk has run. Keys absent from the JSON leave the matching fields as empty
 * strings.
 */
package com.nortalor.utils;

import android.content.Context;
import android.util.Log;

import cn.weipass.pos.sdk.Weipos;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkTools {
    public static final String Tag = "SdkTools";
    public static String en;
    public static String deviceType;
    public static String mCode;

    public static void initSdk(final Context context) {
        WeiposImpl.as().init(context, new Weipos.OnInitListener() {

            @Override
            public void onError(final String message) {
                // Init errors are only logged; callers get no signal, and the fields keep their
                // previous values.
                Log.e("aaaa", Tag + "-------------onError--------------"+message);
            }

            @Override
            public void onInitOk() {
                Log.e("aaaa", Tag + "-------------onInitOk--------------");
                String deviceInfo = WeiposImpl.as().getDeviceInfo();
                try {
                    // A malformed device-info string is logged and leaves all three fields
                    // unchanged.
                    JSONObject jsonObj=new JSONObject(deviceInfo);
                    deviceType= jsonObj.optString("deviceType");
                    en=jsonObj.optString("en");
                    mCode=jsonObj.optString("mCode");
                    Log.e("aaaa", "deviceInfo:" + jsonObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDestroy() {
                Log.e("aaaa", Tag + "-------------onDestroy--------------");
            }
        });
    }
}
