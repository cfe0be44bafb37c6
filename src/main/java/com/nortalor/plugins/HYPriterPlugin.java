/*
 * Handles the Cordova action "printer" by closing any port left from an earlier call, making sure
 * both location permissions are granted on Android 6.0 and later, and then handing the callback
 * and raw argument string to HYPrintUtil to set up and start a search. Each search creates a fresh
 * HPRTPrinterHelper. The static callback context and helper are shared by every instance of the
 * plugin. HYPrintUtil.isPrinting gates both the port close and a new search. The port is closed
 * again when the plugin is destroyed.
 */
package com.nortalor.plugins;

import HPRTAndroidSDK.HPRTPrinterHelper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.nortalor.utils.HYPrintUtil;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONException;

public class HYPriterPlugin extends CordovaPlugin {

    private static final String TAG = HYPriterPlugin.class.getSimpleName();

    /**
     * Static, so the most recent call's context is the one every instance reports to; execute sets
     * it before any permission request or search.
     */
    public static CallbackContext cbCtx = null;
    /**
     * Replaced on each search that gets past the isPrinting check, and kept static so onDestroy
     * and later execute calls can close its port.
     */
    private static HPRTPrinterHelper mHPRTPrinter;

    private String printArgs;
    /**
     * Request code 0x80 (128) tags this plugin's permission request, and onRequestPermissionResult
     * acts only on results carrying it.
     */
    public int REQUEST_CODE = 0x80;

    @Override
    public boolean execute(String action, String args, CallbackContext cbCtx) throws JSONException {
        // Only the action "printer", in any letter case, returns true; any other action returns
        // false without touching the callback.
        boolean ret = false;
        if ("printer".equalsIgnoreCase(action)) {
            this.cbCtx = cbCtx;
            this.printArgs = args;
            try {
                // A port left open by an earlier call is closed before each new search, but not
                // under a job that is still printing. A failure to close is only logged.
                if (mHPRTPrinter != null && !HYPrintUtil.isPrinting)
                    mHPRTPrinter.PortClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Before Android 6.0 permissions are granted at install, so the search starts at once;
            // from 6.0 on it waits for onRequestPermissionResult when either location permission
            // is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!this.hasPermisssion()) {
                    this.requestPermissions(REQUEST_CODE);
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

    private void startSearch() {
        // A search is refused while a job is printing, so a running job keeps its helper and port.
        if (HYPrintUtil.isPrinting){
            this.cbCtx.error("正在打印...");
        }else {
            try {
                HYPrintUtil mPrintUtil = new HYPrintUtil(cordova, this.cbCtx, this.printArgs);
                mPrintUtil.initSetting();
                mHPRTPrinter = new HPRTPrinterHelper(HYPriterPlugin.this.cordova.getActivity().getApplicationContext(), "HM-E300");
                Log.e("aaaa","================2=================");
                mPrintUtil.startSearch();

            }catch (Exception e){
                // Any exception from setup or search clears isPrinting so the next call is not
                // refused, and reports an error through the shared callback.
                Log.e("aaaa","=================================");
                e.printStackTrace();
                HYPrintUtil.isPrinting = false;
                this.errorCallback("调用出错");
            }
        }

    }

    @Override
    public void requestPermissions(int requestCode) {
        // Lists only the location permissions not yet held; the requestCode argument is not read,
        // and the REQUEST_CODE field is what goes to Cordova.
        ArrayList<String> permissionsToRequire = new ArrayList<String>();
        if(!this.cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)){
            permissionsToRequire.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if(!this.cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            permissionsToRequire.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        String[] permissionArray = new String[permissionsToRequire.size()];
        permissionArray = permissionsToRequire.toArray(permissionArray);
        this.cordova.requestPermissions(this,REQUEST_CODE,permissionArray);
    }

    @Override
    public boolean hasPermisssion() {
        return this.cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                this.cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        if(this.cbCtx != null && requestCode == REQUEST_CODE) {
            // One denied permission ends the flow with an error; an empty result array passes the
            // loop and still starts the search.
            for(int r:grantResults) {
                if(r == PackageManager.PERMISSION_DENIED) {
                    LOG.i("requestPermission", "---请求权限失败==");
                    errorCallback("定位权限没开启,无法使用蓝牙");
                    return;
                }
            }
            Log.e("aaaa","===========onRequestPermissionResult========startSearch()=========================");
            startSearch();
        }
    }

    public void errorCallback(String errMsg) {
        this.cbCtx.error(errMsg);
    }

    @Override
    public void onDestroy(){
        // Closes the port whether or not a job is printing, unlike the guarded close in execute; a
        // close failure is only printed.
        super.onDestroy();
        try {
            if (mHPRTPrinter != null)
                mHPRTPrinter.PortClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
