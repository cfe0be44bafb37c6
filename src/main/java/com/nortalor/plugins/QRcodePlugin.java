/*
 * Opens a QR scanning screen for the Cordova action Qrcode and returns the scanned text to
 * JavaScript once that screen closes.
 */
package com.nortalor.plugins;

import android.content.Intent;
import android.util.Log;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class QRcodePlugin extends CordovaPlugin{
	
	private String TAG="QRcodePlugin";
	private int requestCode=10001;
	/**
	 * Kept from the latest execute call because the scan result arrives later, in
	 * onActivityResult.
	 */
	private CallbackContext callbackContext;
	/* 二维码扫描 */
	private boolean getQRcode(JSONArray args, final CallbackContext callbackContext) {
		Log.e(TAG,"getQRcode");
		Intent intent=new Intent(cordova.getActivity(),CaptureActivity.class);
		cordova.startActivityForResult(this, intent, requestCode);
		return true;
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext=callbackContext;
		return "Qrcode".equals(action) ? getQRcode(args, callbackContext) : super.execute(action, args, callbackContext);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// When no result data comes back, the user is taken to have backed out, and a fixed
		// message is still sent as success.
		if(data!=null){
			String result=data.getStringExtra("result_string");
			callbackContext.success(result);
		}else{
			callbackContext.success("用户手动返回");
		}
	}

}
