/*
 * Sends print items from a Cordova call to the device's lattice printer. execute takes the first
 * element of the JSON argument array as the items, opens the printer and logs its events. It then
 * hands the items to PrintUtil on Cordova's thread pool, which reports the outcome through the
 * callback.
 */
package com.nortalor.plugins;

import android.util.Log;

import cn.weipass.pos.sdk.IPrint;
import cn.weipass.pos.sdk.LatticePrinter;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.nortalor.utils.PrintUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PrintInfoPlugin extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, String args, final CallbackContext callbackContext) throws JSONException {
		Log.i("aaaa", "================PrintInfoPlugin=============execute=======================");
		Log.i("aaaa", "========args:"+args);
		boolean flag=false;
		JSONArray printArr=null;
		if(args!=null){
			printArr = new JSONArray(args);
			// getJSONArray throws JSONException when element 0 is missing or is not an array, so
			// the arguments must look like [[...]].
			printArr = printArr.getJSONArray(0);
		}
		if(printArr==null||printArr.length()<=0){
			callbackContext.error("打印数据为空");
			return flag;
		}
		
		try {
			final LatticePrinter latticePrinter = WeiposImpl.as().openLatticePrinter();
			if(latticePrinter==null){
				callbackContext.error("打印机初始化失败");
				return flag;
			}
			latticePrinter.setOnEventListener(new IPrint.OnEventListener() {
				@Override
				public void onEvent(int what, String info) {
					String message=PrintUtil.getPrintErrorInfo(what,info);
					Log.d("aaaa","======latticePrinter=====onEvent======message:"+message+"=================");
				}
			});
			final JSONArray finalPrintArr = printArr;
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					PrintUtil.printInfoStr(cordova, callbackContext, latticePrinter, finalPrintArr);
				}
			});
			// True means only that the job was queued; PrintUtil reports success or failure later
			// through callbackContext.
			flag=true;
			
		} catch (Exception e1) {
			// A printer that can't be opened is a printer error, not an unknown action.
			callbackContext.error("打印机初始化失败");
			flag=super.execute(action, args, callbackContext);
		}
		
		return flag;
	}
	
	
	

}
