/*
 * Covers QRcodePlugin and BackPlugin. QRcodePlugin starts CaptureActivity for a result and answers
 * the callback with the scanned string, or with a fixed message when the scan is cancelled.
 * BackPlugin's goBack moves the task to the back.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrAndBackTest {

    @Test
    public void scanAnswersTheCode() throws Exception {
        App app = App.start();
        String id = app.exec("QRcodePlugin", "Qrcode", "[]");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result is delivered for the same intent that was started, with the scanned text in
        // the result_string extra.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_string", "https://example.org/x"));
        App.Result r = app.next(id);
        assertTrue(r.ok);
        assertEquals("https://example.org/x", r.payload);

        id = app.exec("QRcodePlugin", "Qrcode", "[]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // A cancelled result with no data intent is answered with the cancel message.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("用户手动返回", app.next(id).payload);
    }

    @Test
    public void goBackMovesTaskBack() throws Exception {
        App app = App.start();
        // The activity is marked as task root before goBack is called.
        shadowOf(app.activity).setIsTaskRoot(true);
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        assertTrue(app.call("BackPlugin", "goBack", "[]").ok);
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }
}
