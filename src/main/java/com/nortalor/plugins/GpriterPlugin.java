/*
 * Drives one Bluetooth print job through a chain of callbacks. execute checks location and
 * Bluetooth permissions on Android M and later. startSearch then registers the connection-state
 * receiver, and initBluetooth registers the discovery receiver and asks for Bluetooth to be
 * switched on if needed. getDeviceList first tries bonded printers and otherwise starts a timed
 * discovery. connAndOpenPort stores the MAC and opens the port on the Cordova thread pool. A
 * CONNECTED broadcast starts GprinterUtil, and ACTION_QUERY_PRINTER_STATE ends the job.
 */
package com.nortalor.plugins;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortalor.utils.GprinterUtil;
import com.nortalor.utils.SharePUtils;
import com.nortalor.utils.ToastUtils;
import com.nortalor.utils.bluetooth.DeviceConnFactoryManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONException;

/**
 * Handles the "gprinter" action. It finds a Bluetooth device whose name starts with
 * "Printer_E7C5", opens a port on slot id and prints printArgs with GprinterUtil. cbCtx is static:
 * the job's answers go to the call that started it; a call made meanwhile is answered at once.
 */
public class GpriterPlugin extends CordovaPlugin {
    private static final String BLUETOOTH_MAC = "bluetooth_mac";

    /**
     * Set in startSearch. It is cleared on print completion, on a failure after the retries run
     * out, on scan timeout, and when Bluetooth is missing or not switched on. Each of these also
     * unregisters the job's receivers.
     */
    public static boolean isPrinting;
	private Timer timer;
	private MyTask stopRunnable = new MyTask();
    /**
     * The value is in seconds; discoveryDevice multiplies it by 1000 when scheduling the timeout.
     */
    private static final long DEFAULT_SCAN_PERIOD = 10;
    /**
     * Set true when discovery starts, and false when discovery finishes or the timeout task runs.
     */
    private static boolean isScanning = false;

	/**
	 * Passed to cordova.requestPermissions and checked in onRequestPermissionResult to match the
	 * answer.
	 */
	public int REQUEST_CODE = 127;

    private static final int CONN_PRINTER = 0x12;
    private static final int PRINTER_COMMAND_ERROR = 0x008;

    private static final int CONN_STATE_DISCONN = 0x007;
    private static final int MESSAGE_UPDATE_PARAMETER = 0x009;
    private static final String TAG = GpriterPlugin.class.getSimpleName();

    public static CallbackContext cbCtx = null;
	private String printArgs;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Matches the literal case 2 in onActivityResult, which handles the enable-Bluetooth prompt.
     */
    private int REQUEST_ENABLE_BT = 2;
    /**
     * Starts at 10 seconds and is replaced by a positive timeOut. A later job without a positive
     * timeOut keeps the last value used.
     */
    private long scanTimeOut = DEFAULT_SCAN_PERIOD;
    /**
     * Read from the "timeOut" key of printArgs; fastjson's getIntValue yields 0 when the key is
     * absent.
     */
    private int timeOut = 0;
    /**
     * The slot index into getDeviceConnFactoryManagers(); the code here only ever uses slot 0.
     */
    private int id = 0;
    //定义接收蓝牙连接信息的广播
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only unbonded devices are taken here, because bonded ones were already tried in
                // getDeviceList before discovery began.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName() != null&&device.getName().startsWith("Printer_E7C5")) {
                    Log.d("aaaa","======onActivityResult ========== 连接 并 打开port =============");
                    GpriterPlugin.this.connAndOpenPort(device.getAddress());
                    mBluetoothAdapter.cancelDiscovery();
                    // A printer was found, so the scan timeout no longer applies. A discovery that
                    // ends without one leaves the timeout to report the failure.
                    romoveTimeOutTask();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//搜索完成
            	// Only the flag is reset here. The timer stays armed, so a scan that found nothing
            	// still ends with the timeout error.
            	isScanning=false;
            }
        }


    };

    /**
     * A second call while a job is running is rejected at once, leaving the running job's callback
     * and receipt as they are. Actions other than "gprinter" return false.
     */
    @Override
    public boolean execute(String action, String args, final CallbackContext callbackContext) throws JSONException {

        boolean ret = false;
        if ("gprinter".equalsIgnoreCase(action)) {
            if (isPrinting) {
                callbackContext.error("正在打印...");
                return true;
            }
            // cbCtx and printArgs are replaced only when no job is running, so a running job keeps
            // its own callback and arguments.
            cbCtx = callbackContext;
            printArgs = args;
            // Runtime permission checks apply from Android M; on older versions the search starts
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermisssion()) {
                    // The job goes on in onRequestPermissionResult, which calls startSearch once
                    // every permission is granted.
                    requestPermissions(REQUEST_CODE);
                } else {
                    startSearch();
                }
            } else {
                startSearch();
            }
            ret = true;
        }
        return ret;
    }
    
    /**
     * Remaining reconnect attempts after a failed connection. It is reset to 3 once connected and
     * when a job starts.
     */
    private int failCount=3;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if (action.equals(DeviceConnFactoryManager.ACTION_CONN_STATE)) {
                 Log.d("aaaa","====== receiver DeviceConnFactoryManager.ACTION_CONN_STATE =============");
                 int state = intent.getIntExtra(DeviceConnFactoryManager.STATE, -1);
                 switch (state) {
                     case DeviceConnFactoryManager.CONN_STATE_DISCONNECT:
						Log.d("aaaa","====== receiver DeviceConnFactoryManager.CONN_STATE_DISCONNECT =============");
                         break;
                     case DeviceConnFactoryManager.CONN_STATE_CONNECTING:
    					Log.d("aaaa","====== receiver DeviceConnFactoryManager.CONN_STATE_CONNECTING =============");
                         break;
                     case DeviceConnFactoryManager.CONN_STATE_FAILED:
    					Log.d("aaaa","====== receiver DeviceConnFactoryManager.CONN_STATE_FAILED =============");
                			// Worked example: failCount starts at 3, so the first three FAILED
                			// broadcasts each reconnect to the saved MAC. The fourth reports the
                			// error and ends the job.
                			if(failCount>0){
                    			failCount=failCount-1;
                    			// Reads the MAC stored by connAndOpenPort, with "" as the default
                    			// when none was saved.
                    			String macAddressStr = (String) SharePUtils.getData(cordova.getActivity(), BLUETOOTH_MAC, "");
                    			connAndOpenPort(macAddressStr);
                			}else{
            					GpriterPlugin.cbCtx.error("打印机连接失败");
            					GpriterPlugin.isPrinting=false;
            					unregisterReceivers();
                			}
                        break;
                     case DeviceConnFactoryManager.CONN_STATE_CONNECTED:
                    	 	Log.d("aaaa","====== receiver DeviceConnFactoryManager.CONN_STATE_CONNECTED =============");
    	        		    Log.d("aaaa","====== 可以发送打印 =============");
                    		
    	        		    // Reset on success so that a later drop in the same job gets the full
    	        		    // three retries.
    	        		    failCount=3;
                    		cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	ToastUtils.toast(cordova.getActivity(), "连接成功，开始打印");
                            }
                        });
                    		// Printing is only started here. The job ends when
                    		// ACTION_QUERY_PRINTER_STATE arrives in the branch below.
                    		GprinterUtil gpriterUtil = new GprinterUtil(cordova, cbCtx, printArgs);
                    		gpriterUtil.print();
                         break;
                     default:
                         break;
                 }

             }else if(action.equals(DeviceConnFactoryManager.ACTION_QUERY_PRINTER_STATE)){
				Log.d("aaaa","========打印结束标志===========");
    		   //打印完成后
					cbCtx.success("打印完成");
					GpriterPlugin.isPrinting=false;
    		    	unregisterReceivers();
    		    	//关闭所有的连接
    		    	 DeviceConnFactoryManager.closeAllPort();
    	   }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONN_STATE_DISCONN:
                    // The slot may be empty if no connection was built yet, so it is checked
                    // before closing.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
                    }
                    break;
                case MESSAGE_UPDATE_PARAMETER:
                    String strIp = msg.getData().getString("Ip");
                    // Integer.parseInt below throws NumberFormatException if "Port" is missing or
                    // not numeric.
                    String strPort = msg.getData().getString("Port");
                    //以WIFI方式连接打印机
                    new DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(strIp)
                            .setId(id)
                            .setPort(Integer.parseInt(strPort))
                            .build();
                    // openPort runs on the Cordova thread pool rather than on the Handler's
                    // thread.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

	private void startSearch() {
		// Set first, so a second execute arriving during the permission or Bluetooth steps is
		// rejected.
		isPrinting = true;
		failCount = 3;
		 // The connection-state receiver is registered before any connection attempt, so no
		 // CONNECTED or FAILED broadcast is missed.
		 IntentFilter filter = new IntentFilter(DeviceConnFactoryManager.ACTION_CONN_STATE);
		 filter.addAction(DeviceConnFactoryManager.ACTION_QUERY_PRINTER_STATE);
		 cordova.getActivity().registerReceiver(receiver, filter);
		// If printArgs parses to null, timeOut keeps whatever value an earlier job left.
		JSONObject object = JSON.parseObject(printArgs);
		if (object != null) {
			timeOut = object.getIntValue("timeOut");
		}
		initBluetooth();
	}

    @Override
    public void requestPermissions(int requestCode) {
        // Only permissions not yet granted are requested.
        ArrayList<String> permissionsToRequire = new ArrayList<String>();

        if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsToRequire.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsToRequire.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!cordova.hasPermission(Manifest.permission.BLUETOOTH)) {
            permissionsToRequire.add(Manifest.permission.BLUETOOTH);
        }
        String[] permissionArray = new String[permissionsToRequire.size()];
        String[] permissions = permissionsToRequire.toArray(permissionArray);
        // The REQUEST_CODE field is used, not the parameter, so onRequestPermissionResult always
        // sees the code it checks for.
        cordova.requestPermissions(this, REQUEST_CODE, permissions);
    }

    @Override
    public boolean hasPermisssion() {

        boolean hasRequiredPermission=true;

        // All three permissions must be granted; the && chain stops at the first missing one.
        hasRequiredPermission=
        		 cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)&&
                cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)&&
                cordova.hasPermission(Manifest.permission.BLUETOOTH)
                ;
        return hasRequiredPermission;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,int[] grantResults) throws JSONException {
        // Answers for other request codes, or before any call, are ignored. A single denial
        // reports an error without starting the job, and isPrinting stays false.
        if (cbCtx != null && requestCode == REQUEST_CODE) {
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    LOG.i("requestPermission", "---请求权限失败==");
                    errorCallback("请开启定位权限、蓝牙权限");
                    return;
                }
            }
            startSearch();
        }
    }

    public void errorCallback(String errMsg) {
        // Goes to the static cbCtx, that is, the call that started the current job.
        cbCtx.error(errMsg);
    }

    /**
     * 初始化蓝牙
     */
    private void initBluetooth() {
        //注册用以接收到已搜索到的Bluetooth设备的receiver
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        cordova.getActivity().registerReceiver(mFindBlueToothReceiver, filter);
        //注册搜索完时的receiver
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered a second time with another filter. A single
        // unregisterReceiver call later removes both registrations.
        cordova.getActivity().registerReceiver(mFindBlueToothReceiver, filter2);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter ends the job immediately: toast, error reply, flag
        // cleared and receivers removed.
        if (mBluetoothAdapter == null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.toast(cordova.getActivity(), "设备不支持蓝牙");
                }
            });
            errorCallback("设备不支持蓝牙");
            isPrinting = false;
            unregisterReceivers();

        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's choice arrives in onActivityResult with request code 2.
                cordova.startActivityForResult(this, enableIntent, REQUEST_ENABLE_BT);
            } else {
                getDeviceList();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2: {
                // Only RESULT_OK continues to the device search. Any other result ends the job the
                // same way as a missing adapter.
                if (resultCode == Activity.RESULT_OK) {
                	Log.d("aaaa","======onActivityResult ========== 蓝牙已经打开 =============");
                    getDeviceList();
                } else {
                	Log.d("aaaa","======onActivityResult ========== 蓝牙未打开 =============");
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.toast(cordova.getActivity(), "蓝牙未打开");
                        }
                    });
                    errorCallback("蓝牙未打开");
                    isPrinting = false;
                    unregisterReceivers();
                }
                break;
            }
            default:
                break;
        }
    }

    protected void getDeviceList() {

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size()>0) {
            boolean hasConn=false;
            for (BluetoothDevice device : pairedDevices) {
                // Every bonded device with the prefix is connected in turn. With two such devices,
                // the second connAndOpenPort closes the first port and reuses slot id, so the last
                // MAC saved wins.
                if( device.getName()!=null&&device.getName().startsWith("Printer_E7C5")) {
                	Log.d("aaaa","======onActivityResult ========== 已经连接 可以打开port =============");
                	connAndOpenPort(device.getAddress());
                	hasConn=true;
                }

            }
            if(!hasConn){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.toast(cordova.getActivity(), "未连接,开始扫描蓝牙设备");
                    }
                });
            	Log.d("aaaa","======onActivityResult ========== 未连接 开始扫描蓝牙设备 =============");
            	// Discovery is the fallback both when nothing is bonded and when no bonded device
            	// has the printer prefix.
            	discoveryDevice();
            }
        }else{
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.toast(cordova.getActivity(), "未连接,开始扫描蓝牙设备");
                }
            });
        	Log.d("aaaa","======onActivityResult ========== 未连接 开始扫描蓝牙设备 =============");
        	discoveryDevice();
        }
    }
    
    private void discoveryDevice() {
        // A discovery already running is cancelled so that startDiscovery restarts it.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        isScanning = true;
        mBluetoothAdapter.startDiscovery();
    	// romoveTimeOutTask nulls both fields after cancelling them. A cancelled Timer or
    	// TimerTask cannot be scheduled again, so fresh ones are made here.
    	if(timer==null){
			timer=new Timer();
		}
		if(stopRunnable==null){
			stopRunnable=new MyTask();
		}
		// Example: timeOut 15 gives scanTimeOut 15 and a 15000 ms delay; timeOut 0 keeps 10,
		// giving 10000 ms.
		scanTimeOut = timeOut > 0 ? timeOut : scanTimeOut;
		Log.d("aaaa", "===超时设置===scanTimeOut:" + scanTimeOut + "===============");
		timer.schedule(stopRunnable,scanTimeOut * 1000);
    }
    

	/**
     * 连接并打开port
     */
    private void connAndOpenPort(final String macAddress) {

    	// Any port still open in slot id is closed first, so each attempt starts from a closed
    	// port.
    	closeport();
    	
    	Log.d("aaaa","======onActivityResult ========== 打开port 连接设备 =============");
        //存储起来mac地址信息
    	SharePUtils.saveData(cordova.getActivity(), BLUETOOTH_MAC, macAddress);
        new DeviceConnFactoryManager.Build()
                .setId(id)
                .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                .setMacAddress(macAddress)
                .build();
        // Opening the port is done on the Cordova thread pool, and the result comes back as an
        // ACTION_CONN_STATE broadcast.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
            }
        });

    }
    
    private void closeport() {
        try {
            // The reader is cancelled before the port is closed, and mPort is nulled so the slot
            // reads as closed; any exception is ignored.
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
				DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader.cancel();
				DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort();
				DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null;
            }
        } catch (Exception e) {
        }
    }
    
	/**
	 * Ends the job's broadcasts: receiver (registered in startSearch) and mFindBlueToothReceiver
	 * (registered in initBluetooth).
	 */
	private void unregisterReceivers() {
		try {
			cordova.getActivity().unregisterReceiver(receiver);
			cordova.getActivity().unregisterReceiver(mFindBlueToothReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "receivers already unregistered", e);
		}
	}

	private void romoveTimeOutTask() {
		// Both are cancelled and nulled, so the timeout cannot fire after a printer is found and
		// discoveryDevice builds new ones.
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
	 * Runs on the Timer thread after scanTimeOut seconds, unless a printer was found first and
	 * cancelled it. It stops the scan and reports a timeout.
	 */
	public class MyTask extends TimerTask {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void run() {
			Log.e(TAG, "stopSearch");
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.cancelDiscovery();
			}
			isScanning = false;
			// Uses the static cbCtx, so the error reaches the call that started this job.
			GpriterPlugin.cbCtx.error("连接打印机超时");
			GpriterPlugin.isPrinting=false;
			unregisterReceivers();
		}
	}
}
