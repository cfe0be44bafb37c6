/*
 * Stand-in for lib_zxing's scanner screen (not served; the scanner is the camera, a device): a
 * plain activity that lets the app's code run. A real scan answers RESULT_OK with the decoded
 * text in the "result_string" extra; here the host (or a test) answers for the camera.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("QR scanner");
        setContentView(view);
    }
}
