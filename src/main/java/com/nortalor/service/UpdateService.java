/*
 * Handles the version check's reply: parses it with fastjson, compares its versionNo with the
 * installed version, and then either shows the update dialog or stops the service. Showing the
 * dialog returns without calling stopSelf, so the service stays up for it. Every other path ends
 * the service, including a reply that cannot be parsed.
 */
package com.nortalor.service;

import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allenliu.versionchecklib.core.AVersionService;
import com.nortalor.utils.AppUtils;

/**
 * Reads the update server's answer, a JSON object:
 * {"versionNo":"1.1.0","downloadUrl":"http://.../app.apk","updateMsg":"...","isForceUpdate":false}.
 * When versionNo is newer than the installed version it shows the update dialog, passing
 * "isForceUpdate" in the Bundle.
 */
public class UpdateService extends AVersionService {

    private static final String TAG = "UpdateService";

    @Override
    public void onResponses(AVersionService service, String response) {
        Log.d(TAG, "version answer: " + response);
        try {
            JSONObject answer = JSON.parseObject(response);
            String versionNo = answer.getString("versionNo");
            // A missing versionNo, or one equal to or older than the installed version, falls
            // through to stopSelf.
            if (versionNo != null && compareVersion(versionNo, AppUtils.getVersion(service)) > 0) {
                Bundle bundle = new Bundle();
                // getBooleanValue yields false when the key is absent.
                bundle.putBoolean("isForceUpdate", answer.getBooleanValue("isForceUpdate"));
                service.showVersionDialog(answer.getString("downloadUrl"), "发现新版本 " + versionNo,
                        answer.getString("updateMsg"), bundle);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "unreadable version answer", e);
        }
        service.stopSelf();
    }

    /** Compares dotted version names part by part as numbers: "1.10.0" is newer than "1.9". */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // The shorter name is padded with zeros, so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                // The first differing part decides. For "1.10.0" against "1.9", 1 equals 1, then
                // 10 beats 9, so the result is 1.
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            // Non-digits are removed first, so "3-beta" reads as 3. A part with no digits, or one
            // too long for an int, reads as 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
