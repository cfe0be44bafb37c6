/*
 * Stand-in for the Gprinter command SDK (not served): builds the ESC/POS bytes each call names,
 * called members only. Text is encoded in GB18030.
 */
package com.tools.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final Charset GB18030 = Charset.forName("GB18030");

    public enum ENABLE {
        OFF, ON
    }

    public enum FONT {
        FONTA, FONTB
    }

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);

        private final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }
    }

    public enum HRI_POSITION {
        NO_PRINT(0), ABOVE(1), BELOW(2), ABOVE_AND_BELOW(3);

        private final byte value;

        HRI_POSITION(int value) {
            this.value = (byte) value;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(byte... bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(ESC, (byte) '@');
    }

    /** ESC d n: print and feed n lines. */
    public void addPrintAndFeedLines(byte n) {
        add(ESC, (byte) 'd', n);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add((byte) 0x0A);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(ESC, (byte) 'a', justification.value);
    }

    /** ESC ! n: font B, emphasized, double height, double width, underline. */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int n = (font == FONT.FONTB ? 0x01 : 0) | (emphasized == ENABLE.ON ? 0x08 : 0)
                | (doubleHeight == ENABLE.ON ? 0x10 : 0) | (doubleWidth == ENABLE.ON ? 0x20 : 0)
                | (underline == ENABLE.ON ? 0x80 : 0);
        add(ESC, (byte) '!', (byte) n);
    }

    public void addText(String text) {
        if (text != null) {
            add(text.getBytes(GB18030));
        }
    }

    /** GS ( k: QR error correction level (0x30..0x33). */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        add(GS, (byte) '(', (byte) 'k', (byte) 3, (byte) 0, (byte) 0x31, (byte) 0x45, level);
    }

    /** GS ( k: QR module size in dots. */
    public void addSelectSizeOfModuleForQRCode(byte size) {
        add(GS, (byte) '(', (byte) 'k', (byte) 3, (byte) 0, (byte) 0x31, (byte) 0x43, size);
    }

    /** GS ( k: store the QR data. */
    public void addStoreQRCodeData(String content) {
        byte[] data = content.getBytes(GB18030);
        int len = data.length + 3;
        add(GS, (byte) '(', (byte) 'k', (byte) (len & 0xFF), (byte) (len >> 8), (byte) 0x31, (byte) 0x50, (byte) 0x30);
        add(data);
    }

    /** GS ( k: print the stored QR code. */
    public void addPrintQRCode() {
        add(GS, (byte) '(', (byte) 'k', (byte) 3, (byte) 0, (byte) 0x31, (byte) 0x51, (byte) 0x30);
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(GS, (byte) 'H', position.value);
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add(GS, (byte) 'h', height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(GS, (byte) 'w', width);
    }

    /** Code 128 data in code set B: "{B" before the content. */
    public String genCodeB(String content) {
        return "{B" + content;
    }

    /** GS k 73 n data: Code 128. */
    public void addCODE128(String data) {
        byte[] bytes = data.getBytes(GB18030);
        add(GS, (byte) 'k', (byte) 73, (byte) bytes.length);
        add(bytes);
    }

    /** GS v 0: the bitmap scaled to width dots, one bit per dot, dark dots set. */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int rowBytes = (width + 7) / 8;
        add(GS, (byte) 'v', (byte) '0', (byte) mode, (byte) (rowBytes & 0xFF), (byte) (rowBytes >> 8),
                (byte) (height & 0xFF), (byte) (height >> 8));
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width) {
                        int c = scaled.getPixel(x, y);
                        int gray = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                        if (gray < 128) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                add((byte) b);
            }
        }
    }

    /** ESC p m t1 t2: cash-drawer pulse. */
    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(ESC, (byte) 'p', foot.getValue(), t1, t2);
    }

    /** DLE EOT 2: ask for the printer's status; the printer answers one byte. */
    public void addQueryPrinterStatus() {
        add(DLE, (byte) 0x04, (byte) 0x02);
    }

    public void addUserCommand(byte[] bytes) {
        add(bytes);
    }
}
