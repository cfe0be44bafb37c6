/*
 * Tests the HPRT printer plugin and its BluetoothSeacher, both using the same Robolectric
 * Bluetooth shadows and byte helpers as GprinterTest. Jobs go through the HYPriterPlugin "printer"
 * action: a paired device whose name the plugin accepts is used directly, otherwise Bluetooth is
 * switched on and discovery finds the printer. The two nested shadows make enabling and discovery
 * fail for the tests that select them with @Config. The checks cover the order and formatting of
 * printed lines, the error answers, and a searcher reused after its search ends, and each relevant
 * test confirms that the static HYPrintUtil.isPrinting flag is cleared.
 */
package com.seltaza.OutworkCloud;

import static com.seltaza.OutworkCloud.GprinterTest.gb;
import static com.seltaza.OutworkCloud.GprinterTest.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Parcel;

import com.nortalor.utils.HYPrintUtil;
import com.nortalor.utils.bluetooth.BluetoothSeacher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class HprtPrinterTest {

    /** A host whose Bluetooth can't be switched on. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Reports failure without changing the shadow's enabled state, so the adapter stays off.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    /** A host that refuses to start discovery. */
    @Implements(BluetoothAdapter.class)
    public static class DiscoveryRefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Throws instead of returning, so the plugin's handling of an exception from
         * startDiscovery is exercised.
         */
        @Implementation
        protected boolean startDiscovery() {
            throw new SecurityException("discovery refused");
        }
    }

    private final MockWebServer server = new MockWebServer();
    private App app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Static flag shared across tests, cleared so no earlier job's state leaks into this one.
        HYPrintUtil.isPrinting = false;
        app = App.start(GprinterTest.BT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Sets an adapter address on the shadow before any job runs.
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * One contentList entry, with newlineNum fixed at 0. The arguments map to position, size,
     * fontstyle, cutoffline and contenttype.
     */
    private static String line(String content, int position, int size, int bold, int cut, int type) {
        return "{\"content\":\"" + content + "\",\"position\":" + position + ",\"size\":" + size + ",\"fontstyle\":" + bold
                + ",\"newlineNum\":0,\"cutoffline\":" + cut + ",\"contenttype\":" + type + "}";
    }

    /**
     * Takes only the bytes already in the sink without waiting, so it is called after the job has
     * answered and all bytes have been written.
     */
    private static byte[] drain(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        while (sink.available() > 0) {
            got.write(sink.read());
        }
        return got.toByteArray();
    }

    @Test
    public void pairedPrinterPrintsLinesInOrder() throws Exception {
        server.enqueue(PrintInfoTest.png());
        BluetoothSocket socket = GprinterTest.pairPrinter(adapter, "HM-E300-1");
        // Three text lines at positions 0, 1 and 2, a contenttype 2 line with cutoffline 1, and an
        // image line served by the mock server.
        String receipt = "{\"timeOut\":15,\"contentList\":[" + line("左边", 0, 0, 0, 0, 0) + "," + line("中间标题", 1, 1, 1, 0, 0) + ","
                + line("Right", 2, 0, 0, 0, 0) + "," + line("https://example.org/q", 1, 0, 0, 1, 2) + ","
                + line(server.url("/logo.png").toString(), 1, 0, 0, 0, 1) + "]}";
        String id = app.exec("HYPriterPlugin", "printer", receipt);
        // A second call made while the first job runs gets the busy answer instead of starting
        // another job.
        assertEquals("正在打印...", app.call("HYPriterPlugin", "printer", receipt).payload);
        App.Result r = app.next(id);
        assertTrue(r.toString(), r.ok);
        assertEquals("打印完成", r.payload);

        byte[] sent = drain(socket);
        // Every job is expected to begin with this three-byte sequence at offset 0.
        assertEquals(0, indexOf(sent, new byte[]{0x1B, 't', 0}));
        int left = indexOf(sent, gb("左边\n"));
        int title = indexOf(sent, gb("中间标题\n"));
        int right = indexOf(sent, gb("Right\n"));
        int qr = indexOf(sent, gb("https://example.org/q"));
        // The divider is expected right after the QR line, the only entry with cutoffline 1, so it
        // lands between the QR line and the image.
        int divider = indexOf(sent, gb("----------\n"));
        int image = indexOf(sent, new byte[]{0x1D, 'v', '0', 0, 13, 0, 50, 0});
        assertTrue(0 < left && left < title && title < right && right < qr && qr < divider && divider < image);
        // The formatting sequence for the centred, bold, size-1 title must appear before the title
        // text.
        assertTrue(indexOf(sent, new byte[]{0x1B, 'a', 1, 0x1B, 'E', 1, 0x1B, '-', 0, 0x1D, 'B', 0, 0x1D, '!', 0x11}) < title);
        // The trailing feed sequence is expected after the image.
        assertTrue(indexOf(sent, new byte[]{0x1B, 'J', 100}) > image);
        assertFalse(HYPrintUtil.isPrinting);
    }

    @Test
    public void bluetoothSwitchedOnThenDiscovers() throws Exception {
        // The only bonded device is named "Other", which the plugin does not accept, so it has to
        // enable Bluetooth and discover.
        GprinterTest.pairPrinter(adapter, "Other");
        // A socket on the address that discovery will report, opened here so its sink can be
        // drained after printing.
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(adapter).setEnabled(false);
        String id = app.exec("HYPriterPlugin", "printer", "{\"timeOut\":15,\"contentList\":[" + line("hello", 0, 0, 0, 0, 0) + "]}");
        // The plugin switches Bluetooth on itself, with no request dialog, and waits for the
        // state-changed broadcast before discovering.
        assertTrue(adapter.isEnabled());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        App.idle();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(found).setName("HM-E300-2");
        // BluetoothClass is rebuilt from a parcel holding its single int, here the imaging major
        // class, so the found device presents as an imaging device.
        Parcel p = Parcel.obtain();
        p.writeInt(BluetoothClass.Device.Major.IMAGING);
        p.setDataPosition(0);
        shadowOf(found).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        // Reporting a device named "HM-E300-2" ends discovery with a connection to it, and the job
        // prints "hello".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals("打印完成", app.next(id).payload);
        assertTrue(indexOf(drain(socket), gb("hello\n")) > 0);
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void bluetoothThatWontSwitchOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With enable() refused, the call answers "蓝牙未开启" and leaves the flag cleared.
        assertEquals("蓝牙未开启", app.call("HYPriterPlugin", "printer", "{\"timeOut\":15,\"contentList\":[]}").payload);
        assertFalse(HYPrintUtil.isPrinting);
    }

    @Test
    @Config(shadows = DiscoveryRefusingAdapter.class)
    public void discoveryThatWontStart() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // No bonded devices force discovery, and the refusing shadow makes it fail with "蓝牙搜索失败".
        assertEquals("蓝牙搜索失败", app.call("HYPriterPlugin", "printer", "{\"timeOut\":15,\"contentList\":[]}").payload);
        assertFalse(HYPrintUtil.isPrinting);
    }

    @Test
    public void searchEndsAndIsRetriedOnTheSameSearcher() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        final AtomicInteger ends = new AtomicInteger();
        BluetoothSeacher seacher = new BluetoothSeacher();
        // Only btCountdown is counted; the other callbacks are left empty.
        seacher.init(1, "HM-E300", app.activity, new BluetoothSeacher.Callback() {
            public void btNotEnable() {
            }

            public void btNotSupport() {
            }

            public void btSearched(BluetoothDevice bd) {
            }

            public void btOpened(BluetoothSocket bluetoothSocket) {
            }

            public void btCountdown() {
                ends.incrementAndGet();
            }
        });
        seacher.startSearch();
        // Waits up to 200 rounds of 20 ms, about 4 s, for the searcher's own end, with no printer
        // and no broadcast.
        for (int i = 0; i < 200 && ends.get() == 0; i++) {
            App.sleep(20);
        }
        assertEquals(1, ends.get());
        // a retry after the timeout ends when discovery finishes without a printer
        seacher.startSearch();
        // On the second search the end comes from the discovery-finished broadcast rather than
        // from waiting, and it counts once more on the same searcher.
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        App.idle();
        assertEquals(2, ends.get());
        // Releases the searcher so it leaves nothing registered after this test.
        seacher.release();
    }

    @Test
    public void errorBranches() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // No bonded devices and timeOut 1: discovery finds nothing and the job ends with "蓝牙搜索超时".
        assertEquals("蓝牙搜索超时", app.call("HYPriterPlugin", "printer", "{\"timeOut\":1,\"contentList\":[]}").payload);

        BluetoothSocket socket = GprinterTest.pairPrinter(adapter, "HM-E300-1");
        // With a printer paired, an empty contentList answers "参数为空".
        assertEquals("参数为空", app.call("HYPriterPlugin", "printer", "{\"timeOut\":15,\"contentList\":[]}").payload);
        socket.close();
        // The same empty job now answers the connection failure instead, so the plugin connects
        // before it looks at the content list.
        assertEquals("蓝牙连接失败请重试", app.call("HYPriterPlugin", "printer", "{\"timeOut\":15,\"contentList\":[]}").payload);
        assertFalse(HYPrintUtil.isPrinting);
    }
}
