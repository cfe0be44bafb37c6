package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import com.nortalor.utils.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private App app;
    private String id;
    private ShadowActivity.IntentForResult started;
    private CaptureTransparentActivity capture;

    /** Calls pickerImage and opens the menu of the activity it started. */
    private PopupWindow open(String options) throws Exception {
        TestMedia.install();
        app = App.start();
        id = app.exec("CapturePlugin", "pickerImage", "[" + options + "]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CaptureTransparentActivity.class.getName(), started.intent.getComponent().getClassName());
        capture = Robolectric.buildActivity(CaptureTransparentActivity.class, started.intent).setup().get();
        App.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static void click(PopupWindow popup, int viewId) {
        popup.getContentView().findViewById(viewId).performClick();
    }

    /** The picker finished: its result goes back to MainActivity; answers the page's result. */
    private App.Result answer() {
        assertTrue(capture.isFinishing());
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return app.next(id);
    }

    @Test
    public void cameraShotReachesThePage() throws Exception {
        PopupWindow popup = open("{\"sourceType\":3,\"fileName\":\"visit\",\"maxSelection\":0,\"saveToPhotoAlbum\":0}");
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.btn_take_photo).getVisibility());
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.btn_pick_photo).getVisibility());
        click(popup, R.id.btn_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String path = TestMedia.path(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(path, path.matches(FileUtils.getBaseDirectory() + "/visit/\\d+\\.jpg"));
        TestMedia.jpeg(new File(path), 40, 30);
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, null);

        App.Result r = answer();
        assertTrue(r.ok);
        JSONObject json = new JSONObject(r.payload);
        assertEquals("1", json.getString("photoOrigin"));
        assertEquals(path, json.getJSONArray("fileList").getString(0));
    }

    @Test
    public void cameraShotOfferedToAlbum() throws Exception {
        PopupWindow popup = open("{\"sourceType\":1,\"fileName\":\"visit\",\"saveToPhotoAlbum\":1}");
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.btn_pick_photo).getVisibility());
        click(popup, R.id.btn_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        String path = TestMedia.path(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        TestMedia.jpeg(new File(path), 40, 30);
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals("file://" + path, scan.getDataString());
        assertEquals(path, new JSONObject(answer().payload).getJSONArray("fileList").getString(0));
    }

    @Test
    public void galleryPicksAreCopiedIntoTheAppFolder() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        PopupWindow popup = open("{\"sourceType\":3,\"fileName\":\"visit\",\"maxSelection\":2}");
        Uri a = TestMedia.add("1", TestMedia.jpeg(new File(dir, "IMG_1.jpg"), 20, 20));
        Uri b = TestMedia.add("2", TestMedia.jpeg(new File(dir, "IMG_2.jpg"), 20, 20));
        click(popup, R.id.btn_pick_photo);
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        assertTrue(gallery.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("images", a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK, data);

        JSONObject json = new JSONObject(answer().payload);
        assertEquals("2", json.getString("photoOrigin"));
        JSONArray files = json.getJSONArray("fileList");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            String p = files.getString(i);
            assertTrue(p, p.matches(FileUtils.getBaseDirectory() + "/visit/[0-9a-f-]{36}_IMG_" + (i + 1) + "\\.jpg"));
            assertEquals(new File(dir, "IMG_" + (i + 1) + ".jpg").length(), new File(p).length());
        }
    }

    @Test
    public void cancelPaths() throws Exception {
        click(open("{\"sourceType\":2,\"fileName\":\"visit\"}"), R.id.btn_cancel);
        App.Result r = answer();
        assertFalse(r.ok);
        assertEquals("no image selected", r.payload);

        click(open("{\"sourceType\":3,\"fileName\":\"visit\"}"), R.id.btn_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Camera cancelled", answer().payload);

        assertEquals("sourceType 值错误", app.call("CapturePlugin", "pickerImage", "[{\"sourceType\":0}]").payload);
    }
}
