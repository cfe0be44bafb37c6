/*
 * Stand-in for the Weipos terminal's LatticePrinter (a device): it keeps what is queued and, on
 * submitPrint, prints it to the log under the tag "LatticePrinter", a line per item (text as
 * text), then reports the finished event (IPrint.EVENT_OK) to the listener.
 */
package cn.weipass.pos.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LatticePrinter implements IPrint {

    public static final String TAG = "LatticePrinter";

    public enum FontFamily {
        SONG, HEI
    }

    public enum FontSize {
        SMALL, MEDIUM, LARGE, EXTRALARGE
    }

    public enum FontStyle {
        NORMAL, BOLD, ITALIC
    }

    private final List<String> queue = new ArrayList<>();
    private OnEventListener listener;

    @Override
    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public synchronized void setLineSpacing(double spacing) {
        queue.add("spacing " + spacing);
    }

    public synchronized void feed(int lines) {
        queue.add("feed " + lines);
    }

    public synchronized void printText(String text, FontFamily family, FontSize size, FontStyle style) {
        queue.add("text " + family + " " + size + " " + style + " " + text);
    }

    public synchronized void printBarCode(String content, int width, int height, int type) {
        queue.add("barcode " + width + "x" + height + " type " + type + " " + content);
    }

    public synchronized void printQrCode(String content, int size, Gravity gravity) {
        queue.add("qrcode " + size + " " + gravity + " " + content);
    }

    public synchronized void printImage(byte[] image, Gravity gravity) {
        queue.add("image " + gravity + " " + image.length + " bytes");
    }

    @Override
    public void submitPrint() {
        synchronized (this) {
            for (String item : queue) {
                Log.i(TAG, item);
            }
            queue.clear();
        }
        if (listener != null) {
            listener.onEvent(EVENT_OK, "print finished");
        }
    }
}
