/*
 * Returns a single position fix to the web page using the AMap location client. getCurrentPosition
 * stores the callback, reads the wanted coordinate type, and either asks for location permissions
 * or calls getLocation; onRequestPermissionResult continues after the permission dialog.
 * getLocation configures and starts the client with this plugin as listener, and onLocationChanged
 * converts the fix if asked, sends it as {coords: {...}} and stops the client, so each request
 * yields one result. Every result is sent with keepCallback set, so the same callback can receive
 * later results.
 */
package com.nortalor.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位插件，返回当前位置的经纬度。
 */

public class BaiduLocation extends CordovaPlugin implements AMapLocationListener {
    private static final String LOG_TAG = BaiduLocation.class.getSimpleName();
    /**
     * Static, so it holds the callback of the last getCurrentPosition call across all instances of
     * this plugin; results and errors always go there.
     */
    public static CallbackContext cbCtx = null;
    /**
     * Request code for the permission dialog, matched again in onRequestPermissionResult.
     */
    public int REQUEST_CODE = 127;
    /**
     * Selects the conversion in onLocationChanged: 0 keeps the client's coordinates, 1 converts
     * from the GPS type, 2 from the BAIDU type; any other value also keeps them.
     */
    private int locationType = 0;

    private AMapLocationClient mlocationClient;
    private String TAG = this.getClass().getName();

    private String coorType;

    /**
     * 错误回调
     */

    private void errorCallback(String errMsg) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errMsg);
        // Keeps the callback open so a later success can still reach the page after an error.
        pluginResult.setKeepCallback(true);
        cbCtx.sendPluginResult(pluginResult);
    }

    /**
     * 插件接入点
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        LOG.d(LOG_TAG, "BaiduLocation#execute");
        Log.e(TAG,"BaiduLocation#execute");
        boolean ret = false;
        // 获取经纬度操做
        if ("getCurrentPosition".equalsIgnoreCase(action)) {
            // 将回调对象赋值给全局变量
            this.cbCtx = callbackContext;

            //获取提交的 坐标类型
            try {
                JSONObject options = args.optJSONObject(0);
                if (options != null) {
                    // Type is read before locationType, and getString and getInt throw when a key
                    // is missing; the empty catch then skips the rest, e.g. options without Type
                    // keep locationType from the previous call.
                    coorType = options.getString("Type");
                    locationType =options.getInt("locationType");
                    Log.e("locationType",locationType+"locationType");
                }
            } catch (Exception e) {}

            //判断系统版本是否大于安卓6以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //判断权限
                if(!hasPermisssion()){
                    //android6.0 跟cordova动态请求权限
                    requestPermissions(REQUEST_CODE);
                }else{
                    // From Android 6 runtime permissions apply, so location starts here only when
                    // both permissions are already granted; older versions locate directly.
                    getLocation();
                }
            }else{
                //低于安卓6版本，直接定位
                getLocation();
            }
            // True is returned for this action even while the permission request is pending; the
            // position arrives later through cbCtx.
            ret = true;
        }

        return ret;
    }


    //访问位置的信息
    public void getLocation() {

        // The first call creates the client; later calls stop the running request before
        // initLocation configures and restarts it, so one client is reused per plugin.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(webView.getContext());
            mlocationClient.unRegisterLocationListener(this);
        } else {
            mlocationClient.stopLocation();
        }
        initLocation();
        mlocationClient.startLocation();
    }

    /**
     * 请求定位相关权限
     */
    @Override
    public void requestPermissions(int requestCode) {
        // Only the missing permissions are listed, so the dialog asks for nothing already granted.
        ArrayList<String> permissionsToRequire = new ArrayList<>();
        if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsToRequire.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsToRequire.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        String[] _permissionsToRequire = new String[permissionsToRequire.size()];
        String[] permissions = permissionsToRequire.toArray(_permissionsToRequire);

        cordova.requestPermissions(this, REQUEST_CODE, permissions);

    }

    //是否有权限
    @Override
    public boolean hasPermisssion() {

        // Both coarse and fine location are required; lacking either one leads execute to request
        // permissions.
        return cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // 获取权限请求的结果
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Without a stored callback nothing could report the outcome, so the result is ignored.
        if (cbCtx == null) {
            return;
        }
        if(requestCode == REQUEST_CODE){
            // A single denied permission sends an error and stops; location starts only when all
            // are granted.
            for(int r:grantResults){
                if(r == PackageManager.PERMISSION_DENIED){
                    LOG.i("requestPermission","---请求权限失败==");
                    errorCallback("定位权限没开启,功能没法使用");
                    return;
                }
            }
            getLocation();
        }

    }



    //重写高德定位监听方法，完成定位成功后的逻辑
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        Log.e(TAG,"onLocationChanged");
        // A failed fix (no signal, permission or network) carries no position: its error goes to
        // the page instead.
        if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            this.errorCallback(aMapLocation.getErrorInfo());
            mlocationClient.stopLocation();
            return;
        }
        // Starts from the client's own coordinates; they stay in place when the type is 0 or
        // unknown, or when a conversion throws.
        CoordinateConverter converter = new CoordinateConverter(webView.getContext());
        Double latitude = aMapLocation.getLatitude();
        Double Longitude = aMapLocation.getLongitude();
        switch (locationType){
            //高德坐标类型
            case 0:{
                latitude = aMapLocation.getLatitude();
                Longitude = aMapLocation.getLongitude();
            }break;
            //gps坐标类型
            case 1:{
                try {
                    DPoint dPoint = new DPoint();
                    dPoint.setLongitude(aMapLocation.getLongitude());
                    dPoint.setLatitude(aMapLocation.getLatitude());
                    // The fix is treated as a point of the GPS type and replaced by the
                    // converter's output.
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(dPoint);
                    DPoint desLatLng = converter.convert();
                    latitude = desLatLng.getLatitude();
                    Longitude= desLatLng.getLongitude();
                }catch (Exception e){
                    e.printStackTrace();
                }


            }break;
            //百度坐标类型
            case 2:{

                try {
                    DPoint dPoint = new DPoint();
                    dPoint.setLongitude(aMapLocation.getLongitude());
                    dPoint.setLatitude(aMapLocation.getLatitude());
                    // Same as case 1, but with BAIDU as the source type.
                    converter.from(CoordinateConverter.CoordType.BAIDU);
                    converter.coord(dPoint);
                    DPoint desLatLng = converter.convert();
                     latitude = desLatLng.getLatitude();
                     Longitude = desLatLng.getLongitude();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }break;
        }
        Log.e(TAG,Longitude+","+latitude);
        try {
            JSONObject json = new JSONObject();
            // The page gets {coords: {locType, latitude, longitude, radius}}, with radius taken
            // from the fix's accuracy.
            json.put("locType", aMapLocation.getLocationType());
            json.put("latitude", latitude);
            json.put("longitude", Longitude);
            json.put("radius", aMapLocation.getAccuracy());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coords", json);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            //长期通信
            pluginResult.setKeepCallback(true);
            cbCtx.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            //错误回调
            String errMsg = e.getMessage();
            LOG.e(LOG_TAG, errMsg, e);
            // The JSON failure message is joined with the fix's error info.
            this.errorCallback(errMsg+aMapLocation.getErrorInfo());
        }finally {
            //停止定位
            mlocationClient.stopLocation();
        }
    }

    @Override
    public void onDestroy() {
        // The client exists only after a first getLocation, hence the null check.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Configures the client for one high-accuracy fix, the best from the last few seconds,
     * registers this plugin as listener and starts it; getLocation calls this after creating or
     * stopping the client.
     */
    private void initLocation() {
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //获取最近3s内精度最高的一次定位结果
        mLocationOption.setOnceLocationLatest(true);
        mlocationClient.setLocationOption(mLocationOption);
        //定位监听
        mlocationClient.setLocationListener(this);
        //开启定位
        mlocationClient.startLocation();
    }
}
