package com.nortalor.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.seltaza.OutworkCloud.R;

/**
 * Bottom menu of the image picker. sourceType 1 offers the camera, 2 the album, 3 both; cancel is
 * always there.
 */
public class SelectPicPopupWindow extends PopupWindow {

    public interface ItemClickListener {
        void takePhotoClick();

        void pickImageClick();

        void cancelClick();
    }

    public SelectPicPopupWindow(Activity context, int sourceType, final ItemClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_select_pic, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getContentView();
        View takePhoto = view.findViewById(R.id.btn_take_photo);
        View pickPhoto = view.findViewById(R.id.btn_pick_photo);
        takePhoto.setVisibility(sourceType == 1 || sourceType == 3 ? View.VISIBLE : View.GONE);
        pickPhoto.setVisibility(sourceType == 2 || sourceType == 3 ? View.VISIBLE : View.GONE);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.takePhotoClick();
            }
        });
        pickPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.pickImageClick();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancelClick();
            }
        });
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
