/*
 * Reads the EXIF orientation of a JPEG file. For a quarter, half or three-quarter turn, it decodes
 * the picture, rotates it by that angle and overwrites the same file as a JPEG at quality 100. The
 * file is left untouched for any other orientation, for a file ExifInterface cannot read, or for
 * one BitmapFactory cannot decode.
 */
package com.nortalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Turns a camera JPEG upright by its EXIF orientation, writing it back in place. A picture
     * that is upright already, or unreadable, is left as it is.
     */
    public static void rotateBitmapByDegree(String path) {
        int degree;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    // Normal, undefined and mirrored orientations are not handled and end here.
                    return;
            }
        } catch (IOException e) {
            Log.e("FileUtil", "no EXIF in " + path, e);
            return;
        }
        // The whole picture is decoded before the file is opened for writing, because
        // FileOutputStream truncates the file.
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        try (OutputStream out = new FileOutputStream(path)) {
            // Bitmap.compress writes no EXIF, so the orientation tag is dropped and a second call
            // on the file leaves it alone.
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e("FileUtil", "cannot write " + path, e);
        }
    }
}
