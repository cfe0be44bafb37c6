/*
 * Stand-in for MyHttpUtils (a small HTTP client, not served): the callback of a request, called on
 * the main thread.
 */
package com.hdl.myhttputils.bean;

public abstract class CommCallback<T> {

    public abstract void onSucceed(T t);

    public abstract void onFailed(Throwable throwable);
}
