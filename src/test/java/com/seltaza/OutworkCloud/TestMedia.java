package com.seltaza.OutworkCloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/** The host's media store for tests: content uris that resolve to files through _data. */
public class TestMedia extends ContentProvider {
    private static final Map<String, String> FILES = new HashMap<>();

    static void install() {
        FILES.clear();
        Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    /** Registers an image file under a media content uri. */
    static Uri add(String id, File file) {
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        FILES.put(uri.toString(), file.getPath());
        return uri;
    }

    /** Writes a real JPEG of the given size. */
    static File jpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            img.setRGB(x, x * h / w, 0xFF0000);
        }
        ImageIO.write(img, "jpg", file);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        String path = FILES.get(uri.toString());
        if (path != null) {
            cursor.addRow(new Object[]{path});
        }
        return cursor;
    }

    /** MediaStore.scanFile: the host's media store gives a file a content uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(String.valueOf(FILES.size() + 100), new File(arg)));
        return out;
    }

    /** The file behind a content uri of this store. */
    static String path(Uri uri) {
        return FILES.get(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
