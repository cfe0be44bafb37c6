package com.nortalor.plugins;

import org.apache.cordova.CallbackContext;

/**
 * An HTTP text callback that keeps the page's callback context it answers.
 */
public abstract class StringCallBack extends com.hdl.myhttputils.bean.StringCallBack {

    protected final CallbackContext callbackContext;

    public StringCallBack(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
