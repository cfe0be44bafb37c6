/*
 * Wraps MyHttpUtils to send a GET or POST with form parameters and a string callback, taking
 * timeouts in whole seconds. request picks the method and defaults a zero timeout to five seconds
 * before delegating.
 */
package com.nortalor.http;

import com.hdl.myhttputils.MyHttpUtils;
import com.hdl.myhttputils.bean.StringCallBack;

import java.util.Map;

public class HttpUtils {



    public static void doGet(String url, Map<String, Object> params, int timeout, StringCallBack callBack) {
        MyHttpUtils.build()
                .url(url)
                .setConnTimeOut(timeout * 1000)
                .setReadTimeOut(timeout * 1000)
                .addParams(params)
                .onExecute(callBack);
    }

    public static void doPost(String url, Map<String, Object> params, int timeout, StringCallBack callBack) {
        MyHttpUtils.build()
                .url(url)
                .setConnTimeOut(timeout * 1000)
                .setReadTimeOut(timeout * 1000)
                .addParams(params)
                .onExecuteByPost(callBack);
    }

    public static void request(boolean isPost, String url, Map<String, Object> params, int time, StringCallBack callBack) {
        // Only exactly zero is replaced; a negative value passes through unchanged.
        time = time == 0 ? 5 : time;
        if (isPost) {
            doPost(url, params, time, callBack);
        } else {
            doGet(url, params, time, callBack);
        }
    }


}
