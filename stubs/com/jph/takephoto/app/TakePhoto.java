/*
 * Stand-in for the takephoto library (not served): starts the system camera with an output uri,
 * or the gallery's pick (multiple where asked), and turns the activity result into a TResult with
 * the image paths (a content uri resolved to its file), a cancel, or a failure with a message.
 * The camera and gallery apps are the host's.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.util.ArrayList;

/**
 * Here TakePhoto is a concrete class built from an activity and a listener. In the library it is
 * an interface, and its instances come from an implementation class.
 */
public class TakePhoto {

    public interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }

    static final int REQUEST_CAPTURE = 1001;
    static final int REQUEST_GALLERY = 1002;
    static final int REQUEST_MULTIPLE = 1003;

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri captureUri;
    private int maxCount = 1;

    public TakePhoto(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onPickFromCapture(Uri outPutUri) {
        captureUri = outPutUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    public void onPickFromGallery() {
        maxCount = 1;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Opens the system's GET_CONTENT picker with multiple selection allowed; the limit only trims
     * the returned list. The library opens its own album screen for a multiple pick instead.
     */
    public void onPickMultiple(int limit) {
        maxCount = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, REQUEST_MULTIPLE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_GALLERY && requestCode != REQUEST_MULTIPLE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        ArrayList<TImage> images = new ArrayList<>();
        if (requestCode == REQUEST_CAPTURE) {
            File file = new File(captureUri.getPath());
            if (!file.exists()) {
                listener.takeFail(new TResult(images), "Photo not saved");
                return;
            }
            images.add(new TImage(file.getPath(), TImage.FromType.CAMERA));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data == null ? null : data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount() && uris.size() < maxCount; i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                String path = pathOf(uri);
                if (path == null) {
                    listener.takeFail(new TResult(images), "Cannot read " + uri);
                    return;
                }
                images.add(new TImage(path, TImage.FromType.OTHER));
            }
            if (images.isEmpty()) {
                listener.takeFail(new TResult(images), "No image selected");
                return;
            }
        }
        listener.takeSuccess(new TResult(images));
    }

    private String pathOf(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            }
            return null;
        }
        return uri.getPath();
    }
}
