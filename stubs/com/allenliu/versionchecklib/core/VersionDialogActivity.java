/*
 * Stand-in for versionchecklib (not served): the update dialog. It shows the title and message;
 * confirm calls the commit listener and downloads the APK (OkHttp) into the app's external files,
 * reporting progress, success with the file, or failure; dismissing calls the dismiss listener.
 */
package com.allenliu.versionchecklib.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.callback.CommitClickListener;
import com.allenliu.versionchecklib.callback.DialogDismissListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VersionDialogActivity extends Activity {

    private APKDownloadListener apkDownloadListener;
    private DialogDismissListener dialogDismissListener;
    private CommitClickListener commitClickListener;
    private String downloadUrl;
    private boolean committed;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadUrl = getIntent().getStringExtra(AVersionService.DOWNLOAD_URL);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(AVersionService.TITLE))
                .setMessage(getIntent().getStringExtra(AVersionService.TEXT))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        committed = true;
                        if (commitClickListener != null) {
                            commitClickListener.onCommitClick();
                        }
                        download();
                    }
                })
                .setNegativeButton("以后再说", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!committed) {
                    if (dialogDismissListener != null) {
                        dialogDismissListener.dialogDismiss(d);
                    }
                    finish();
                }
            }
        });
        dialog.show();
    }

    public Bundle getVersionParamBundle() {
        Bundle bundle = getIntent().getBundleExtra(AVersionService.PARAM_BUNDLE);
        return bundle == null ? new Bundle() : bundle;
    }

    public void setApkDownloadListener(APKDownloadListener listener) {
        this.apkDownloadListener = listener;
    }

    public void setDialogDimissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }

    public void setCommitClickListener(CommitClickListener listener) {
        this.commitClickListener = listener;
    }

    private void download() {
        final File dir = getExternalFilesDir("versionchecklib");
        final String name = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, name.isEmpty() ? "update.apk" : name);
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(downloadUrl).build()).execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                report((int) (done * 100 / total), null, false);
                            }
                        }
                    }
                    report(100, file, false);
                } catch (IOException e) {
                    report(0, null, true);
                }
            }
        }).start();
    }

    private void report(final int progress, final File file, final boolean failed) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (apkDownloadListener == null) {
                    return;
                }
                if (failed) {
                    apkDownloadListener.onDownloadFail();
                } else if (file != null) {
                    apkDownloadListener.onDownloadSuccess(file);
                    finish();
                } else {
                    apkDownloadListener.onDownloading(progress);
                }
            }
        });
    }
}
