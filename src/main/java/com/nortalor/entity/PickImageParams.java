/*
 * Serializable option holder for a photo-taking or album-picking request, holding the selection
 * limit, target file name, save-to-album flag and image source, all read and written through plain
 * accessors without validation.
 */
package com.nortalor.entity;

import java.io.Serializable;

/**
 * 拍照 or 相册参数基类
 */

public class PickImageParams implements Serializable {
    /**
     * A fixed serial version lets previously serialized instances still deserialize while the
     * field layout stays compatible.
     */
    private final static long serialVersionUID = 9140938832789351485l;

    public int getMaxSelection() {
        return maxSelection;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    private int maxSelection;//最大选择数

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String fileName;//fileName如果为空则不保存到指定的文件夹

    public int getSaveToPhotoAlbum() {
        return saveToPhotoAlbum;
    }

    public void setSaveToPhotoAlbum(int saveToPhotoAlbum) {
        this.saveToPhotoAlbum = saveToPhotoAlbum;
    }

    /**
     * Explicitly starts at 0; only 1 is documented as saving to the album.
     */
    private int saveToPhotoAlbum = 0;//1-保存到相册

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Kept as a raw int, and values outside 0 to 2 are not rejected here.
     */
    private int sourceType;//0-以相机的图像为来源,1-以已经打开的相册,2-弹出底部对话框,进行来源选择
}
