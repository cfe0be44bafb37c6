/*
 * Finds a Bluetooth printer whose name starts with a configured prefix and reports it through
 * Callback. init registers a receiver for discovery and adapter-state broadcasts, then checks
 * bonded devices first. startSearch either enables the adapter, whose STATE_ON broadcast triggers
 * scan, or calls scan at once, which arms the one-shot timeout task and starts discovery. The
 * first match, bonded or discovered, goes through addDevice, which stops discovery, cancels the
 * timeout and calls btSearched. isSearching decides how the receiver reads broadcasts, and release
 * unregisters the receiver.
 */
package com.nortalor.utils.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothSeacher {

    private Context context;
    public BluetoothAdapter mBluetoothAdapter;
    private List<BluetoothDevice> deviceList;//搜索到遍历蓝牙结果列表
    private boolean isSearching = false;//是否正在搜索
    private Callback callback;//回调

    private BroadcastReceiver broadcastReceiver;
    /**
     * Timeout in seconds; scan multiplies it by 1000 for the Timer.
     */
    private long scanTimeOut = DEFAULT_SCAN_PERIOD;//默认10秒超时
    private static final long DEFAULT_SCAN_PERIOD = 10;
    private String mac;
    private BluetoothDevice searchedDevice;//搜索到的匹配蓝牙
    private String printerName;//设置的打印机名称
    /**
     * saveMac uses this both as the SharedPreferences file name and as the key inside it.
     */
    public static final String SP_MAC = "BTMAC";//缓存匹配蓝牙地址

    /**
     * The callback is stored before the adapter check so that btNotSupport can be reported. On
     * that early return the receiver stays registered while deviceList and timer remain null.
     */
    public void init(int timeOut, String printerName, Context c, Callback callback) {
        broadcastReceiver = new BluetoothReceiver();
        this.printerName = printerName;
        this.callback = callback;
        this.context = c;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);         //for ACTION_FOUND
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //for ACTION_DISCOVERY_FINISHED
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //for ACTION_STATE_CHANGED
        c.registerReceiver(broadcastReceiver, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            callback.btNotSupport();
            return;
        }

        deviceList = new ArrayList<>();
        timer = new Timer();
        // A timeOut of 0 or less keeps the 10-second default.
        scanTimeOut = timeOut > 0 ? timeOut : scanTimeOut;
        Log.e("aaaa", "=========init___scanTimeOut:" + scanTimeOut + "====================");
        // A bonded device whose name has the prefix counts as found at once, before any discovery.
        // Because addDevice cancels the timeout, a later startSearch then scans with no timeout.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && device.getName().startsWith(printerName)) {
                    Log.e("aaaa", "=========  搜索到已经配对设备  =================");
                    searchedDevice = device;
                    addDevice(device);
                }
            }
        }
    }

    public void release() {
        // unregisterReceiver throws if the receiver is not registered, as on a second release, so
        // that failure is only logged.
        try {
            context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        romoveTimeOutTask();
        broadcastReceiver = null;
        mBluetoothAdapter = null;
        deviceList = null;
    }

    private Timer timer;

    private TimerTask stopRunnable = new TimerTask() {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            Log.e("aaaa", "stopSearch");
            if (isSearching && searchedDevice == null) {
                isSearching = false;
                Log.e("aaaa", "搜索超时");
                callback.btCountdown();
            }
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // This task has run and can't be scheduled again: a later startSearch scans without
            // a timeout, as after a match.
            romoveTimeOutTask();
        }
    };

    /**
     * Calling it again finds both fields null and does nothing beyond the log.
     */
    private void romoveTimeOutTask() {
        Log.e("aaaa", "=========    romoveTimeOutTask      =================");
        if (stopRunnable != null) {
            stopRunnable.cancel();
            stopRunnable = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * With 0, the discovery-finished branch never restarts discovery; startSearch copies this
     * value into retryCnt on each call.
     */
    public static final int RETRY_CNT = 0;
    private int retryCnt;

    public void saveMac(String mac) {
        // commit writes synchronously before returning.
        SharedPreferences sp = context.getSharedPreferences(SP_MAC, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_MAC, mac);
        editor.commit();
    }

    public boolean isSurportBluetooth() {
        // An adapter without an address is also treated as unsupported, and btNotSupport is
        // reported on each such check.
        if (mBluetoothAdapter == null || mBluetoothAdapter.getAddress() == null) {
            if (callback != null) {
                callback.btNotSupport();
            }
            return false;
        } else {
            return true;
        }
    }

    public boolean isOpen() {
        return mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
    }

    /**
     * If enable returns false, the request failed at once. On success nothing is scanned here; the
     * STATE_ON broadcast to the receiver starts scan instead.
     */
    private void open() {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.enable())
            callback.btNotEnable();//未打开蓝牙
    }

    private void reload() {
        if (deviceList != null) deviceList.clear();
    }

    public void startSearch() {
        // Clears results from any earlier search and resets the restart budget.
        reload();
        retryCnt = RETRY_CNT;
        if (!isOpen()) {
            Log.e("aaaa", "=================open()=======================");
            this.open();
        } else {
            Log.e("aaaa", "=================scan()=======================");
            this.scan();
        }
    }

    private void scan() {
        if (timer != null) {
            // A TimerTask can be scheduled only once, and romoveTimeOutTask (on a match or once the
            // timeout has run) nulls both fields, so the timeout is armed at most once per init.
            timer.schedule(stopRunnable, scanTimeOut * 1000);
        }
        searchDevice();
    }

    void getDevice(String mac) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. A valid address
        // is added and reported like a found device, without any discovery.
        if (isOpen())
            addDevice(mBluetoothAdapter.getRemoteDevice(mac));
        else
            callback.btNotEnable();
    }

    /*搜索设备*/
    void searchDevice() {
        if (isOpen()) {
            mBluetoothAdapter.startDiscovery();
            Log.e("search", "starttingsssssssssssssss");
        } else {
            callback.btNotEnable();//未开启蓝牙
        }

        // Set in both branches, so after btNotEnable the receiver still reads broadcasts as search
        // events.
        isSearching = true;
    }

    /*停止搜索设备*/
    public void stopSearchDevice() {
        // isSurportBluetooth may itself call btNotSupport when there is no usable adapter.
        if (isSurportBluetooth() && isOpen()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        reload();
        isSearching = false;
    }

    public List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    public BluetoothDevice popDeviceAtIndex(int index) {
        // An out-of-range index, a released list or a null entry returns null and leaves the list
        // unchanged.
        if (deviceList != null && index < deviceList.size() && index >= 0) {
            BluetoothDevice bd = deviceList.get(index);
            if (bd != null) {
                deviceList.remove(index);
                return bd;
            }
        }
        return null;
    }

    private void addDevice(BluetoothDevice bd) {
        Log.e("aaaa", "==========addDevice  1=====================");
        // The contains check keeps one device from being reported twice within a search.
        if (deviceList != null && deviceList.contains(bd))
            return;
        Log.e("aaaa", "==========addDevice  2=====================");
        if (deviceList == null) deviceList = new ArrayList<BluetoothDevice>();
        deviceList.add(bd);
        // stopSearchDevice clears deviceList right after the add, so the match reaches callers
        // through btSearched rather than getDeviceList.
        stopSearchDevice();
        romoveTimeOutTask();
        Log.e("aaaa", "==========addDevice  3=====================");
        if (callback != null) callback.btSearched(bd);
    }

    /*接口回调*/

    public interface Callback {

        public void btNotEnable();//未开启蓝牙

        public void btNotSupport();//不支持蓝牙

        public void btSearched(BluetoothDevice bd);//搜索到新设备，或者默认匹配上的设备。（查询deviceList）
        public void btOpened(BluetoothSocket bluetoothSocket);//已连接上新设备

        public void btCountdown();//搜索超时
    }

    /*接收蓝牙广播*/

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String action = intent.getAction();

            // While searching, only discovery events are handled, and state changes are ignored.
            if (isSearching) {
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Log.e("aaaa", "================BluetoothDevice.ACTION_FOUND====device.getName():" + device.getName() + "================");

                    // Only unbonded devices in the imaging major class are taken here; bonded ones
                    // are checked in init instead.
                    if (device.getBondState() == BluetoothDevice.BOND_NONE && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                            && device.getName() != null && device.getName().startsWith(printerName)) {
                        Log.e("aaaa", "***********==BluetoothDevice.ACTION_FOUND=======printerName====**********");
                        searchedDevice = device;
                        addDevice(device);
                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Post-decrement: a retryCnt of 2 restarts discovery twice before the search
                    // ends. Ending it without a match is reported as the timeout is.
                    if (retryCnt-- > 0) {
                        mBluetoothAdapter.startDiscovery();
                    } else {
                        romoveTimeOutTask();
                        isSearching = false;
                        callback.btCountdown();
                    }
                }
            } else {
                // Outside a search, the only action handled is the adapter turning on, which
                // completes the open() path by starting scan.
                if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    return;
                }
                try {
                    // The default of -1 stands for a missing extra and matches no state.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_ON) {
                        scan();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
