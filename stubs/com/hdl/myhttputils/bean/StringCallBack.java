/*
 * Stand-in for MyHttpUtils (not served): a callback that receives the response body as text.
 */
package com.hdl.myhttputils.bean;

public abstract class StringCallBack extends CommCallback<String> {
}
