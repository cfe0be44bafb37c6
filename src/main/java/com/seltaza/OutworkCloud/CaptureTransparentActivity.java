/*
 * Hosts an image picker with no visible screen of its own. onCreate reads the PickImageParams
 * extra, then shows a bottom popup whose buttons start a camera capture or a gallery pick through
 * the base activity's picker. The picker reports back through takeSuccess, takeFail or takeCancel,
 * and each of them sets the activity result and finishes; the popup's cancel button does the same.
 * On success every image path is moved under the base directory. Camera shots may be registered
 * with the media store and rotated, and gallery picks are copied under a random-prefixed name.
 * optionType records which button was pressed so that a cancel can say which one.
 */
package com.seltaza.OutworkCloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import com.nortalor.entity.PickImageParams;
import com.nortalor.plugins.CapturePlugin;
import com.nortalor.utils.FileUtil;
import com.nortalor.utils.FileUtils;
import com.nortalor.view.SelectPicPopupWindow;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Transparent host for the image picker: a success result carries "paths" and "photoOrigin"; a
 * cancel or failure result carries "msg".
 */
public class CaptureTransparentActivity extends TakePhotoActivity {

    /**
     * Read from the launching intent in onCreate. Every later step reads it (source type, folder
     * name, album flag, max selection), so it must be present in that extra.
     */
    private PickImageParams pickImageParams;
    private final static int TYPE_TAKE_PHOTO = 0;
    private final static int TYPE_TAKE_PICK_IMAGE = 1;
    /**
     * Starts at 0, which equals TYPE_TAKE_PHOTO, until a popup button sets it.
     */
    private int optionType;
    private TakePhoto takePhoto;
    private SelectPicPopupWindow selectPicPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_transparent);
        pickImageParams = (PickImageParams) getIntent().getSerializableExtra("PickImageParams");
        View rootView = findViewById(R.id.main);

        // Posting delays the popup until the root view is laid out, so the decor view used as its
        // anchor is attached to a window by then.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showSelectDialog(pickImageParams.getSourceType());
            }
        });
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
        // The message depends on optionType, so it names the button the user chose before
        // cancelling.
        setBackResult(CapturePlugin.RESULT_CODE_PICK_IMAGE_CANCEL, "msg", optionType == TYPE_TAKE_PHOTO ? "Camera cancelled" : "Selection cancelled");
    }

    /**
     * Funnels the cancel and failure exits. finish() follows setResult at once, so the caller gets
     * exactly this code and one string extra.
     */
    private void setBackResult(int resultCode, String resultName, String resultValue) {
        Intent intent = new Intent();
        intent.putExtra(resultName, resultValue);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        setBackResult(CapturePlugin.RESULT_CODE_PICK_IMAGE_FAIL, "msg", msg);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);

        // photoOrigin keeps the type of the last image, and stays null if the result has no
        // images. For example, two gallery picks give two copied paths and "2".
        List<String> paths = new ArrayList<>();
        String photoOrigin = null;
        for (TImage image : result.getImages()) {
            String path = image.getOriginalPath();
            if (image.getFromType() == TImage.FromType.CAMERA) {
                photoOrigin = "1";
                // If the album flag is 0, the camera path is returned as it was shot. Otherwise
                // the path is replaced by the rebuilt album path and the file is rotated there.
                if (pickImageParams.getSaveToPhotoAlbum() != 0) {
                    path = saveFiletoAlbum(path);
                    FileUtil.rotateBitmapByDegree(path);
                }
            } else {
                photoOrigin = "2";
                path = saveFiletoDirectory(path);
            }
            paths.add(path);
        }

        Intent intent = new Intent();
        // The cast holds because paths was built as an ArrayList, which putExtra needs for a
        // string list.
        intent.putExtra("paths", (ArrayList<String>) paths);
        intent.putExtra("photoOrigin", photoOrigin);
        setResult(CapturePlugin.RESULT_CODE_PICK_IMAGE_SUCCESS, intent);
        finish();
    }

    private void showSelectDialog(int sourceType) {
        takePhoto = getTakePhoto();
        selectPicPopupWindow = new SelectPicPopupWindow(
                this, sourceType, new ItemClickCallback());
        selectPicPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private class ItemClickCallback implements SelectPicPopupWindow.ItemClickListener {

        @Override
        public void takePhotoClick() {
            optionType = TYPE_TAKE_PHOTO;
            // The capture goes to base/<fileName>/<currentTimeMillis>.jpg, so each shot gets its
            // own name in the caller's folder.
            File file = new File(FileUtils.getBaseDirectory(), "/" + pickImageParams.getFileName() + "/" + System.currentTimeMillis() + ".jpg");
            // Creates the folder on the first capture so the camera has somewhere to write the
            // file.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            Uri imageUri = Uri.fromFile(file);
            takePhoto.onPickFromCapture(imageUri);
        }

        @Override
        public void pickImageClick() {
            optionType = TYPE_TAKE_PICK_IMAGE;
            // A positive limit opens multi-select capped at that count. Zero or a negative value
            // falls back to a single gallery pick.
            int MaxSelection = pickImageParams.getMaxSelection();
            if (MaxSelection > 0)
                takePhoto.onPickMultiple(MaxSelection);
            else
                takePhoto.onPickFromGallery();
        }

        @Override
        public void cancelClick() {
            if (selectPicPopupWindow != null)
                selectPicPopupWindow.dismiss();
            // Uses the same cancel code as takeCancel, so the caller handles both the same way.
            setBackResult(CapturePlugin.RESULT_CODE_PICK_IMAGE_CANCEL, "msg", "no image selected");
        }
    }

    /**
     * Rebuilds the path from the base directory, the fileName folder and the source file's name,
     * which matches the path takePhotoClick chose for a capture. A FileNotFoundException from
     * insertImage is only printed, and the path is still returned.
     */
    private String saveFiletoAlbum(String filePath) {
        File file = new File(filePath);
        String photoPath = FileUtils.getBaseDirectory() + "/" + pickImageParams.getFileName() + File.separator + file.getName();
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), photoPath, file.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 最后通知图库更新
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoPath)));

        return photoPath;
    }

    private String saveFiletoDirectory(String filePath) {
        File file = new File(filePath);
        // Copies land in base/<fileName>/<random UUID>_<original name>. The random prefix keeps
        // repeated picks of the same file from overwriting each other.
        String photoPath = FileUtils.getBaseDirectory() + File.separator + pickImageParams.getFileName();
        File newfile = new File(photoPath);
        if (!newfile.exists()) {
            newfile.mkdirs();
            new File(photoPath + File.separator + UUID.randomUUID() + "_" + file.getName());
        }

        photoPath = photoPath + File.separator + UUID.randomUUID() + "_" + file.getName();
        // The gallery original is left untouched, and the caller receives the copy's path.
        FileUtils.copyFile(filePath, photoPath);
        return photoPath;
    }
}
