/*
 * Stand-in for the HPRT printer SDK (not served), called members only. PortOpen("Bluetooth,<mac>")
 * opens an RFCOMM socket to the device's serial-port service (0 on success, -1 on failure); the
 * print calls write the printer's ESC/POS command bytes (text in GB18030) to it; PortClose closes
 * it. The printer itself is the device at the other end.
 */
package HPRTAndroidSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class HPRTPrinterHelper {

    private static final String TAG = "HPRTPrinterHelper";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GB18030 = Charset.forName("GB18030");
    private static BluetoothSocket socket;
    private static OutputStream out;

    private final String printerModel;

    public HPRTPrinterHelper(Context context, String printerModel) {
        this.printerModel = printerModel;
    }

    public static synchronized int PortOpen(String portSetting) {
        String[] parts = portSetting.split(",", 2);
        if (parts.length != 2 || !"Bluetooth".equalsIgnoreCase(parts[0])) {
            return -1;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothSocket s = adapter.getRemoteDevice(parts[1].trim()).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            adapter.cancelDiscovery();
            s.connect();
            socket = s;
            out = s.getOutputStream();
            return 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "PortOpen " + portSetting, e);
            return -1;
        }
    }

    public static synchronized boolean PortClose() {
        if (socket == null) {
            return true;
        }
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "PortClose", e);
            return false;
        } finally {
            socket = null;
            out = null;
        }
    }

    private static synchronized void write(byte[]... commands) throws Exception {
        if (out == null) {
            throw new IOException("port not open");
        }
        for (byte[] c : commands) {
            out.write(c);
        }
        out.flush();
    }

    /**
     * Prints a line: alignment 0/1/2, bold, underline, white on black, size 2 normal and each 2
     * more one step bigger; a line feed ends the text unless it has one.
     */
    public static int PrintText(int alignment, boolean bold, boolean underline, boolean reverse, int size, String text) throws Exception {
        int step = Math.min(7, Math.max(0, size / 2 - 1));
        String line = text.endsWith("\n") ? text : text + "\n";
        write(new byte[]{0x1B, 'a', (byte) alignment, 0x1B, 'E', (byte) (bold ? 1 : 0), 0x1B, '-', (byte) (underline ? 1 : 0),
                0x1D, 'B', (byte) (reverse ? 1 : 0), 0x1D, '!', (byte) ((step << 4) | step)}, line.getBytes(GB18030),
                new byte[]{0x1D, '!', 0, 0x1B, 'E', 0});
        return 0;
    }

    /** QR code: module size, error level ('0'..'3' as 48..51), alignment. */
    public static int PrintQRCode(String data, int size, int errorLevel, int alignment) throws Exception {
        byte[] bytes = data.getBytes(GB18030);
        int len = bytes.length + 3;
        write(new byte[]{0x1B, 'a', (byte) alignment,
                0x1D, '(', 'k', 3, 0, 0x31, 0x43, (byte) size,
                0x1D, '(', 'k', 3, 0, 0x31, 0x45, (byte) errorLevel,
                0x1D, '(', 'k', (byte) (len & 0xFF), (byte) (len >> 8), 0x31, 0x50, 0x30}, bytes,
                new byte[]{0x1D, '(', 'k', 3, 0, 0x31, 0x51, 0x30, 0x0A});
        return 0;
    }

    /** Feeds the paper by the given dots (ESC J, 255 at a time). */
    public static int PrintAndFeed(int dots) throws Exception {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        for (int left = dots; left > 0; left -= 255) {
            cmd.write(new byte[]{0x1B, 'J', (byte) Math.min(255, left)});
        }
        write(cmd.toByteArray());
        return 0;
    }

    /** GS v 0 raster of the bitmap, a dot for each dark pixel. */
    public static int PrintBitmap(Bitmap bitmap, byte type, byte light, int dpi) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        cmd.write(new byte[]{0x1D, 'v', '0', type, (byte) (rowBytes & 0xFF), (byte) (rowBytes >> 8), (byte) (h & 0xFF), (byte) (h >> 8)});
        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8 && xb * 8 + bit < w; bit++) {
                    int c = bitmap.getPixel(xb * 8 + bit, y);
                    if (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11 < 12800) {
                        b |= 0x80 >> bit;
                    }
                }
                cmd.write(b);
            }
        }
        write(cmd.toByteArray());
        return 0;
    }

    /** ESC t n */
    public static int SelectCodePage(int page) throws Exception {
        write(new byte[]{0x1B, 't', (byte) page});
        return 0;
    }

    /** GS V 1: partial cut. */
    public static int CutPaper() throws Exception {
        write(new byte[]{0x1D, 'V', 1});
        return 0;
    }

    /** ESC p 0: pulse the cash drawer. */
    public static int OpenCashdrawer() throws Exception {
        write(new byte[]{0x1B, 'p', 0, 25, (byte) 250});
        return 0;
    }

    /** ESC B n t: beep n times. */
    public static int BeepBuzzer(int times) throws Exception {
        write(new byte[]{0x1B, 'B', (byte) times, 3});
        return 0;
    }
}
