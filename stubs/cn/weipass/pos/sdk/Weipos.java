/*
 * Stand-in for the Weipos POS SDK (the terminal is a device, the SDK is not served): only the
 * members the app calls.
 */
package cn.weipass.pos.sdk;

import android.content.Context;

public interface Weipos {

    void init(Context context, OnInitListener listener);

    String getDeviceInfo();

    interface OnInitListener {
        void onInitOk();

        void onError(String message);

        void onDestroy();
    }
}
