/*
 * Exercises the image plugins through the App harness under Robolectric. GetRealPathPlugin
 * resolves a list of URIs, returning a plain file path unchanged and a large media image as a
 * compressed copy. ImageUtilsPlugin compresses a file, checks whether a path or content Uri
 * exists, and deletes an image. Empty or non-image input is answered with fixed messages. Every
 * test works in the application cache directory set in setUp, and TestMedia is installed there
 * before the app starts.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePathTest {

    private App app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        app = App.start();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @Test
    public void getPathResolvesAndCompresses() throws Exception {
        File plain = TestMedia.jpeg(new File(dir, "plain.jpg"), 10, 10);
        // The large image is registered as media entry "7", so the plugin gets a content Uri for
        // it and a file path for the small one.
        Uri media = TestMedia.add("7", TestMedia.jpeg(new File(dir, "big.jpg"), 3000, 2000));
        App.Result r = app.call("GetRealPathPlugin", "getPath",
                "[{\"uriList\":[\"" + plain.getPath() + "\",\"" + media + "\"]}]");
        assertTrue(r.ok);
        JSONArray paths = new JSONArray(r.payload);
        // The order of the answer follows the order of uriList: the plain path comes back first
        // and unchanged.
        assertEquals(plain.getPath(), paths.getString(0));
        String compressed = paths.getString(1);
        assertTrue(compressed, compressed.contains("/compressCache/"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed, o);
        // Decoding only the bounds reads the size without loading pixels. The 3000x2000 source
        // comes back 1500 wide, which is half its width.
        assertEquals(1500, o.outWidth);

        // An options object without uriList fails with a JSON error object holding errorCode and
        // success, not a path array.
        r = app.call("GetRealPathPlugin", "getPath", "[{}]");
        assertFalse(r.ok);
        JSONObject error = new JSONObject(r.payload);
        assertEquals("9999", error.getString("errorCode"));
        assertFalse(error.getBoolean("success"));
    }

    @Test
    public void compressDeleteAndExist() throws Exception {
        File photo = TestMedia.jpeg(new File(dir, "photo.jpg"), 200, 100);
        App.Result r = app.call("ImageUtilsPlugin", "compressImage", "[{\"picUrl\":\"" + photo.getPath() + "\"}]");
        assertTrue(r.ok);
        assertTrue(r.payload.contains("/compressCache/"));
        assertTrue(new File(r.payload).isFile());
        // A successful compression replaces the file, so the source photo must no longer exist.
        assertFalse(photo.exists());

        String compressed = r.payload;
        // Registering the compressed file as media "8" lets imageExist be checked both by file
        // path and by content Uri.
        Uri media = TestMedia.add("8", new File(compressed));
        assertTrue(new JSONObject(app.call("ImageUtilsPlugin", "imageExist", "[{\"imagePath\":\"" + compressed + "\"}]").payload).getBoolean("isExist"));
        assertTrue(new JSONObject(app.call("ImageUtilsPlugin", "imageExist", "[{\"imagePath\":\"" + media + "\"}]").payload).getBoolean("isExist"));

        r = app.call("ImageUtilsPlugin", "delteImage", "[{\"picUrl\":\"" + compressed + "\"}]");
        assertTrue(r.ok);
        assertEquals("删除图片：" + compressed + "成功！", r.payload);
        assertFalse(new JSONObject(app.call("ImageUtilsPlugin", "imageExist", "[{\"imagePath\":\"" + compressed + "\"}]").payload).getBoolean("isExist"));
        // A second delete of the same path fails, and its message embeds the path just as the
        // success message did.
        r = app.call("ImageUtilsPlugin", "delteImage", "[{\"picUrl\":\"" + compressed + "\"}]");
        assertFalse(r.ok);
        assertEquals("删除图片失败：" + compressed + "不存在！", r.payload);
    }

    @Test
    public void errorBranches() throws Exception {
        // An empty argument array and an empty imagePath give different messages, so both are
        // checked.
        assertEquals("传入数据为空", app.call("ImageUtilsPlugin", "imageExist", "[]").payload);
        assertEquals("图片路径为空", app.call("ImageUtilsPlugin", "imageExist", "[{\"imagePath\":\"\"}]").payload);
        assertEquals("图片路径为空", app.call("ImageUtilsPlugin", "compressImage", "[{\"picUrl\":\"\"}]").payload);
        File text = new File(dir, "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        App.Result r = app.call("ImageUtilsPlugin", "compressImage", "[{\"picUrl\":\"" + text.getPath() + "\"}]");
        assertFalse(r.ok);
        assertEquals("图片压缩失败", r.payload);
        // A failed compression must leave the source in place, unlike the successful case above,
        // which removes it.
        assertTrue(text.exists());
    }
}
