/*
 * A plain mutable bean describing one line of a print job: its content, where it sits, its size
 * and style, the line feeds and cut line tied to it, and what kind of content it holds. The
 * getters and setters do no checking, so every int keeps whatever the caller last set, or 0 if it
 * was never set.
 */
package com.nortalor.entity;

/**
 * 打印行：内容（文字或图片地址）、位置、字号、样式、换行数、切线和内容类型。
 */
public class GprinterInfo {
    /**
     * Holds either text or an image address; which one is meant is read from contenttype, not from
     * the string itself.
     */
    private String content;
    private int position;
    private int size;
    private int fontstyle;
    private int newlineNum;
    private int cutoffline;
    private int contenttype;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getFontstyle() {
        return fontstyle;
    }

    public void setFontstyle(int fontstyle) {
        this.fontstyle = fontstyle;
    }

    public int getNewlineNum() {
        return newlineNum;
    }

    public void setNewlineNum(int newlineNum) {
        this.newlineNum = newlineNum;
    }

    public int getCutoffline() {
        return cutoffline;
    }

    public void setCutoffline(int cutoffline) {
        this.cutoffline = cutoffline;
    }

    public int getContenttype() {
        return contenttype;
    }

    public void setContenttype(int contenttype) {
        this.contenttype = contenttype;
    }

    @Override
    public String toString() {
        // Prints every field on one line, for logging a print line.
        return "GprinterInfo{content='" + content + "', position=" + position + ", size=" + size
                + ", fontstyle=" + fontstyle + ", newlineNum=" + newlineNum + ", cutoffline=" + cutoffline
                + ", contenttype=" + contenttype + "}";
    }
}
