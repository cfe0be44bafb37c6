/*
 * Stand-in for versionchecklib (not served): the service base class. It posts the request params
 * as a form to the request url (OkHttp; a url it can't take ends as a failed request), hands the
 * answer to onResponses on the main thread, and showVersionDialog opens the custom dialog activity
 * with the download url, title, message and the app's own Bundle.
 */
package com.allenliu.versionchecklib.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class AVersionService extends Service {

    public static final String VERSION_PARAMS_KEY = "VERSION_PARAMS_KEY";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String PARAM_BUNDLE = "paramBundle";

    protected VersionParams versionParams;

    /** The server's answer to the version request. */
    public abstract void onResponses(AVersionService service, String response);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        versionParams = (VersionParams) intent.getSerializableExtra(VERSION_PARAMS_KEY);
        requestVersion();
        return START_NOT_STICKY;
    }

    private void requestVersion() {
        FormBody.Builder form = new FormBody.Builder();
        if (versionParams.getRequestParams() != null) {
            for (Map.Entry<String, Object> e : versionParams.getRequestParams().entrySet()) {
                form.add(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        HttpUrl url = HttpUrl.parse(versionParams.getRequestUrl());
        if (url == null) {
            Log.e("AVersionService", "version request failed: bad url \"" + versionParams.getRequestUrl() + "\"");
            stopSelf();
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(form.build()).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("AVersionService", "version request failed", e);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponses(AVersionService.this, body);
                    }
                });
            }
        });
    }

    public void showVersionDialog(String downloadUrl, String title, String updateMsg, Bundle paramBundle) {
        Intent intent = new Intent(this, versionParams.getCustomDownloadActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(VERSION_PARAMS_KEY, versionParams);
        intent.putExtra(DOWNLOAD_URL, downloadUrl);
        intent.putExtra(TITLE, title);
        intent.putExtra(TEXT, updateMsg);
        intent.putExtra(PARAM_BUNDLE, paramBundle);
        startActivity(intent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
