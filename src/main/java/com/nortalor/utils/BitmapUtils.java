package com.nortalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapUtils {

    /**
     * Decodes an image file scaled to the given width, keeping its proportions; null where the
     * file is no image.
     */
    public static Bitmap compressBitmap(String path, float width) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        int height = Math.max(1, Math.round(source.getHeight() * width / source.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.round(width), height, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    /** The bitmap drawn over a solid background of the given colour. */
    public static Bitmap drawBg4Bitmap(int color, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return out;
    }
}
