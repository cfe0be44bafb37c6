/*
 * Stand-in for MyHttpUtils (a small HTTP client, not served), handing on to OkHttp: GET with the
 * params as a query, POST with them as a form, and downloads into
 * <external storage>/download/<file name of the url>. Callbacks run on the main thread; a
 * download's onSucceed receives the file's path.
 */
package com.hdl.myhttputils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.hdl.myhttputils.bean.CommCallback;
import com.hdl.myhttputils.bean.StringCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyHttpUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String url;
    private int connTimeOut = 10000;
    private int readTimeOut = 10000;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public static MyHttpUtils build() {
        return new MyHttpUtils();
    }

    public MyHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    public MyHttpUtils setConnTimeOut(int millis) {
        this.connTimeOut = millis;
        return this;
    }

    public MyHttpUtils setReadTimeOut(int millis) {
        this.readTimeOut = millis;
        return this;
    }

    public MyHttpUtils addParams(Map<String, Object> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    /** GET with the params as a query. */
    public void onExecute(StringCallBack callBack) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            fail(callBack, new IllegalArgumentException("bad url: " + url));
            return;
        }
        HttpUrl.Builder b = parsed.newBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            b.addQueryParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        text(new Request.Builder().url(b.build()).build(), callBack);
    }

    /** POST with the params as a form. */
    public void onExecuteByPost(StringCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            fail(callBack, e);
            return;
        }
        text(request, callBack);
    }

    public void onExecuteDwonload(CommCallback callBack) {
        download(callBack);
    }

    public void onExecuteDwonloadNew(CommCallback callBack) {
        download(callBack);
    }

    private OkHttpClient client() {
        return new OkHttpClient.Builder()
                .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .build();
    }

    private void text(Request request, final StringCallBack callBack) {
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callBack, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        fail(callBack, new IOException("HTTP " + r.code()));
                        return;
                    }
                    succeed(callBack, r.body().string());
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void download(final CommCallback callBack) {
        final Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(callBack, e);
            return;
        }
        final File dir = new File(Environment.getExternalStorageDirectory(), "download");
        final File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callBack, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    dir.mkdirs();
                    try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    }
                    succeed(callBack, file.getPath());
                } catch (IOException e) {
                    fail(callBack, e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void succeed(final CommCallback callBack, final Object result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSucceed(result);
            }
        });
    }

    private static void fail(final CommCallback callBack, final Throwable e) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailed(e);
            }
        });
    }
}
