/*
 * Gives Cordova access to SQL execution, queries and table creation through CloudDbManager.
 * execute reads the first element of the JSON argument array as an object of parameters, stores
 * the callback in a field, and picks one of three handlers by action name. Each handler sends a
 * success or an error on that stored callback and returns true only when it sent success.
 */
package com.nortalor.plugins;

import android.text.TextUtils;
import android.util.Log;

import com.nortalor.db.CloudDbManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqlitedbPlugin extends CordovaPlugin {


    private CallbackContext mCallbackContext;
    private String TAG=getClass().getName();
    @Override
    public boolean execute(String action, String args, final CallbackContext callbackContext) throws JSONException {
    	Log.d("aaaa", "================SqlitedbPlugin=========="+action+"============");
    	Log.d("aaaa", "========args:"+args);
    	JSONObject arr=null;
    	if(args!=null){
    		JSONArray jay=new JSONArray(args);
    		// optJSONObject yields null when element 0 is absent or is not an object, and the
    		// check below reports that null as an error.
    		arr=jay.optJSONObject(0);
    	}
    	if(arr==null){
    		callbackContext.error("执行内容为空");
    		return false;
    	}
    	
    	mCallbackContext=callbackContext;
    	
    	return ("execSql".equals(action) ? execSql(arr) : ("querySql".equals(action) ? querySql(arr) : ("createOrAlter".equals(action) ? createOrAlter(arr) : super.execute(action, args, callbackContext))));
    }

    private boolean execSql(JSONObject arr) {
    	boolean flag=false;
    	CloudDbManager manager=CloudDbManager.getInstance();
    	String resultMsg="";
		try {
			String sqlStr = arr.getString("sqlStr");
			Log.e(TAG,sqlStr+"---------");
			resultMsg=manager.execDBBySql(sqlStr);
		} catch (JSONException e) {
			resultMsg=e.getMessage();
			e.printStackTrace();
		}
		Log.d("aaaa","=======execSql===resultMsg:"+resultMsg);
		// execDBBySql signals success with a null message. Any non-null string is sent as the
		// error, including the JSONException message when sqlStr is missing.
		if(resultMsg==null){
			mCallbackContext.success();
			flag=true;
		}else{
			mCallbackContext.error(resultMsg);
		}
		
    	
    	return flag;
    	
    }
    private boolean querySql(JSONObject arr) {
    	boolean flag=false;
    	CloudDbManager manager=CloudDbManager.getInstance();
    	String resultMsg="";
    	try {
    		String sqlStr = arr.getString("sqlStr");
    		resultMsg=manager.queryDataBySql(sqlStr);
    	} catch (JSONException e) {
			resultMsg=e.getMessage();
    		e.printStackTrace();
    	}
		Log.d("aaaa","=======querySql===resultMsg:"+resultMsg);
    	// Query results and failures share one string: a leading "error" marks a failure, and
    	// otherwise the whole string is the success payload.
    	if (resultMsg.startsWith("error")) {
    		mCallbackContext.error(resultMsg);
    	} else {
    		mCallbackContext.success(resultMsg);
    		flag=true;
    	}
    	
    	return flag;
    	
    }
    private boolean createOrAlter(JSONObject arr) {
    	boolean flag=false;
    	CloudDbManager manager=CloudDbManager.getInstance();
    	String resultMsg="";
    	try {
    		String tableName = arr.getString("tableName");
    		String params = arr.getString("params");
    		if(!TextUtils.isEmpty(params)){
    			// params is a comma-separated field list, so "id,name" becomes {"id", "name"}; as
    			// with execSql, a null return means success.
    			resultMsg=manager.createTableByNameAndParams(tableName, params.split(","));
    		}else{
    			resultMsg="字段为空";
    		}
    	} catch (JSONException e) {
    		resultMsg=e.getMessage();
    		e.printStackTrace();
    	}
    	Log.d("aaaa","=======createOrAlter===resultMsg:"+resultMsg);
    	if(resultMsg==null){
    		mCallbackContext.success();
    		flag=true;
    	}else{
    		mCallbackContext.error(resultMsg);
    	}
    	
    	return flag;
    	
    }
}
