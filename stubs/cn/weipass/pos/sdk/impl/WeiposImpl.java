/*
 * Stand-in for the Weipos POS SDK entry point (the terminal is a device): init reports onInitOk at
 * once, the device info is a JSON of this device's own Build fields, and the printer and card
 * reader are the stand-ins beside it.
 */
package cn.weipass.pos.sdk.impl;

import android.content.Context;
import android.os.Build;

import cn.weipass.pos.sdk.GasCardManager;
import cn.weipass.pos.sdk.LatticePrinter;
import cn.weipass.pos.sdk.Weipos;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiposImpl implements Weipos {

    private static final WeiposImpl INSTANCE = new WeiposImpl();
    private final LatticePrinter printer = new LatticePrinter();
    private final GasCardManager gasCardManager = new GasCardManager();

    public static WeiposImpl as() {
        return INSTANCE;
    }

    @Override
    public void init(Context context, OnInitListener listener) {
        listener.onInitOk();
    }

    @Override
    public String getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("deviceType", Build.MODEL);
            info.put("en", Build.SERIAL);
            info.put("mCode", Build.MANUFACTURER);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return info.toString();
    }

    public LatticePrinter openLatticePrinter() {
        return printer;
    }

    /** The terminal's service of the given class; only the card reader is here. */
    public Object getService(Class<?> serviceClass) {
        return serviceClass == GasCardManager.class ? gasCardManager : null;
    }
}
