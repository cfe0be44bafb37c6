/*
 * Tests the Gprinter plugin against Robolectric's Bluetooth shadows, where the socket of a paired
 * device stands in for the printer. The socket's output sink collects the bytes the plugin sends,
 * and its input feeder supplies the printer's reply. A job started with app.exec stays unanswered
 * until 0x12 is written to that feeder, and while it runs a second call gets the "正在打印..." answer.
 * BT, pairPrinter, indexOf and gb are shared with HprtPrinterTest. After each job ends,
 * assertJobReleased checks that no receiver is left registered and no send thread is still alive.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.nortalor.plugins.GpriterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class GprinterTest {

    /**
     * Permissions handed to App.start so the Bluetooth and location calls the plugins make are
     * granted; HprtPrinterTest reuses this array.
     */
    static final String[] BT = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private final MockWebServer server = new MockWebServer();
    private App app;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // isPrinting is static and marks a job in progress, so it is cleared before each test to
        // stop a previous test's state from producing the busy answer.
        GpriterPlugin.isPrinting = false;
        app = App.start(BT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The host's Bluetooth stand-in is the printer: a paired device and its serial socket. */
    static BluetoothSocket pairPrinter(BluetoothAdapter adapter, String name) throws Exception {
        // The device name is what the plugin is expected to match on; each test passes its own,
        // such as "Printer_E7C5-01" or "HM-E300-1".
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // The bonded set holds only this device, so a paired-device lookup finds nothing else.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Uses the standard Serial Port Profile UUID; the returned socket's streams are what the
        // tests read from and write to.
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Reads what reaches the printer until the bytes end with the given tail. */
    static byte[] readUntil(BluetoothSocket socket, byte[] tail) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Polls for up to 20 s, running the main looper and draining the sink every 20 ms. If the
        // tail never arrives, it fails with the byte count received so far.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            App.idle();
            while (sink.available() > 0) {
                got.write(sink.read());
            }
            if (indexOf(got.toByteArray(), tail) >= 0) {
                return got.toByteArray();
            }
            App.sleep(20);
        }
        throw new AssertionError("printer got only " + got.size() + " bytes");
    }

    /**
     * A plain forward search that returns the first index where part occurs, or -1 if it does not
     * occur. An empty part matches at 0. For example, data {1,2,3,2,3} with part {2,3} returns 1.
     */
    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] gb(String s) throws Exception {
        // Chinese text is compared as GB18030 bytes, the encoding these tests expect the printers
        // to receive.
        return s.getBytes("GB18030");
    }

    /**
     * Builds a five-entry job, with contenttype values 0, 0, 2, 3 and 1 in that order. The last
     * entry's content is imageUrl, and an empty imageUrl is used in jobs where the image is not
     * under test.
     */
    static String receipt(int timeOut, String imageUrl) {
        return "{\"timeOut\":" + timeOut + ",\"contentList\":["
                + "{\"content\":\"门店小票\",\"position\":1,\"size\":1,\"fontstyle\":1,\"newlineNum\":0,\"cutoffline\":0,\"contenttype\":0},"
                + "{\"content\":\"Total 12.50\",\"position\":0,\"size\":0,\"fontstyle\":0,\"newlineNum\":1,\"cutoffline\":1,\"contenttype\":0},"
                + "{\"content\":\"6901234567892\",\"position\":1,\"size\":0,\"fontstyle\":0,\"newlineNum\":0,\"cutoffline\":0,\"contenttype\":2},"
                + "{\"content\":\"https://example.org/q\",\"position\":1,\"size\":0,\"fontstyle\":0,\"newlineNum\":0,\"cutoffline\":0,\"contenttype\":3},"
                + "{\"content\":\"" + imageUrl + "\",\"position\":1,\"size\":0,\"fontstyle\":0,\"newlineNum\":0,\"cutoffline\":0,\"contenttype\":1}]}";
    }

    /** A job that ended leaves neither of its receivers registered, nor its send thread running. */
    private static void assertJobReleased() {
        // Neither the "action_connect_state" receiver nor a discovery receiver may stay
        // registered.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.intentFilter.hasAction("action_connect_state") || w.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND));
        }
        boolean sending = true;
        // Allows the send thread up to 100 rounds of 20 ms, about 2 s, to die before failing.
        for (int i = 0; i < 100 && sending; i++) {
            sending = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                sending |= t.isAlive() && t.getName().startsWith("MainActivity_sendContinuity_Timer");
            }
            App.sleep(20);
        }
        assertFalse(sending);
    }

    @Test
    public void pairedPrinterPrintsReceipt() throws Exception {
        server.enqueue(PrintInfoTest.png());
        socket = pairPrinter(adapter, "Printer_E7C5-01");
        // Starts a job and keeps its id. The second, synchronous call arrives while that job is
        // still running, so it gets the busy answer.
        String id = app.exec("GpriterPlugin", "gprinter", receipt(15, server.url("/logo.png").toString()));
        assertEquals("正在打印...", app.call("GpriterPlugin", "gprinter", receipt(15, "")).payload);

        // Waits until the sent bytes end with this trailing sequence, which the plugin sends after
        // the content.
        byte[] sent = readUntil(socket, new byte[]{0x10, 0x04, 0x02});
        // The title's position anchors the order checks: the reset sequence must come at offset 0,
        // and the later text must follow the title.
        int title = indexOf(sent, gb("门店小票"));
        assertTrue(indexOf(sent, new byte[]{0x1B, 0x40}) == 0);
        assertTrue(indexOf(sent, new byte[]{0x1B, 0x61, 1, 0x1B, 0x21, 0x39}) >= 0 && title > 0);
        assertTrue(indexOf(sent, gb("Total 12.50")) > title);
        // The contenttype 2 entry is expected as its content with a "{B" prefix.
        assertTrue(indexOf(sent, gb("{B6901234567892")) > 0);
        assertTrue(indexOf(sent, gb("https://example.org/q")) > 0);
        // Raster header expected for the image served by PrintInfoTest.png().
        assertTrue(indexOf(sent, new byte[]{0x1D, 0x76, 0x30, 0, 25, 0, 100, 0}) > 0);
        // Sending all bytes is not enough to finish the job; the plugin waits for the printer's
        // reply.
        assertFalse(app.hasAnswer(id));

        // The printer's reply of 0x12 completes the job, answers "打印完成" and clears isPrinting.
        shadowOf(socket).getInputStreamFeeder().write(0x12);
        App.Result r = app.next(id);
        assertTrue(r.ok);
        assertEquals("打印完成", r.payload);
        assertFalse(GpriterPlugin.isPrinting);
        assertJobReleased();
    }

    @Test
    public void bluetoothOffAsksToEnable() throws Exception {
        socket = pairPrinter(adapter, "Printer_E7C5-01");
        shadowOf(adapter).setEnabled(false);
        String id = app.exec("GpriterPlugin", "gprinter", receipt(15, ""));
        // The plugin asks the user to enable Bluetooth through an activity started for result.
        // Cancelling that request ends the job with "蓝牙未打开".
        ShadowActivity.IntentForResult ask = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("蓝牙未打开", app.next(id).payload);
        assertFalse(GpriterPlugin.isPrinting);
        assertJobReleased();

        // In the second round the same request is accepted with Bluetooth switched on, and the job
        // goes on to connect and print.
        id = app.exec("GpriterPlugin", "gprinter", receipt(15, ""));
        ask = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        readUntil(socket, new byte[]{0x10, 0x04, 0x02});
        shadowOf(socket).getInputStreamFeeder().write(0x12);
        assertEquals("打印完成", app.next(id).payload);
    }

    @Test
    public void noPrinterTimesOut() throws Exception {
        // No paired devices, so the plugin must discover, and timeOut 1 bounds the wait.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        String id = app.exec("GpriterPlugin", "gprinter", receipt(1, ""));
        // discovery ends before the timeout, finding nothing: the timeout still answers
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        App.Result r = app.next(id);
        assertFalse(r.ok);
        assertEquals("连接打印机超时", r.payload);
        assertFalse(GpriterPlugin.isPrinting);
        assertJobReleased();
    }

    @Test
    public void connectionFailingFourTimes() throws Exception {
        socket = pairPrinter(adapter, "Printer_E7C5-01");
        // Closing the socket beforehand makes every connection attempt fail. The synchronous call
        // therefore ends with "打印机连接失败" and leaves nothing held.
        socket.close();
        App.Result r = app.call("GpriterPlugin", "gprinter", receipt(15, ""));
        assertFalse(r.ok);
        assertEquals("打印机连接失败", r.payload);
        assertFalse(GpriterPlugin.isPrinting);
        assertJobReleased();
    }
}
