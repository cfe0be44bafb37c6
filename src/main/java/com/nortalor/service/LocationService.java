/*
 * Runs as a started Android service that tracks the device position with the AMap location client
 * and uploads each successful fix. onStartCommand reads the upload parameters and a
 * coordinate-mode integer from the intent, then starts or restarts the client with an interval
 * taken from those parameters. onLocationChanged receives each fix, may convert it, builds a JSON
 * result and uploads the raw coordinates through the shared API object. The LocationUploadParams
 * instance is kept in a field and changed for each fix, and onDestroy stops and releases the
 * client.
 */
package com.nortalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.nortalor.entity.LocationUploadParams;
import com.nortalor.http.CommonAPI;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台定位服务，按 locationType 对定位坐标进行转换：
 *   0   使用定位返回的原始坐标
 *   1   按 GPS 坐标系进行转换
 *   2   按 BAIDU 坐标系进行转换
 */
public class LocationService extends Service implements AMapLocationListener {
    private final String TAG = getClass().getName();
    private AMapLocationClient mlocationClient;
    private LocationUploadParams params;
    private String coorType;//地图类型
    /**
     * Selects the branch in onLocationChanged: 0 keeps the raw fix, 1 converts from GPS and 2
     * converts from BAIDU. Any other value matches no case and keeps the raw fix.
     */
    private int locationType;//分类取值类型

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // Each start command replaces the parameters and the mode, so a later startService call
        // retunes the running client instead of creating another one.
        params = (LocationUploadParams) intent.getSerializableExtra("LocationUploadParams");
        locationType = intent.getExtras().getInt("locationType");
        startLocation();
        // Asks the system to recreate the service after the process is killed and to hand this
        // same intent back, so the extras read above are present again on restart.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        mlocationClient.stopLocation();
        mlocationClient.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One client is kept for the service's lifetime: the first call creates it, and later calls
     * stop the running client before new options are applied.
     */
    private void startLocation() {
        //初始化client
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mlocationClient.unRegisterLocationListener(this);
        } else {
            mlocationClient.stopLocation();
        }
        initLocation();
        //启动定位
        mlocationClient.startLocation();
    }

    private void initLocation() {
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Continuous tracking: a once-latest option would end it after the first fix.
        mLocationOption.setOnceLocationLatest(false);
        //设置定位间隔(秒转换为毫秒)
        int locateInterval = params.getLocationInterval();
        // Converts the seconds from the parameters to milliseconds in int arithmetic; for example,
        // 30 becomes 30000.
        mLocationOption.setInterval(locateInterval * 1000);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.setLocationListener(this);
        mlocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix (no signal, permission or network) carries no position and is not uploaded.
        if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            Log.e(TAG, "location failed: " + aMapLocation.getErrorCode() + " " + aMapLocation.getErrorInfo());
            return;
        }

        // 定义坐标系变量
        Double latitude;//定义纬度
        Double Longitude;//定义经度
        CoordinateConverter converter = new CoordinateConverter(this);
        DPoint desLatLng;
        //将定位坐标 赋值给 纬度 经度
        latitude = aMapLocation.getLatitude();
        Longitude = aMapLocation.getLongitude();
        switch (locationType) {
            case 0://使用原始坐标
                latitude = aMapLocation.getLatitude();
                Longitude = aMapLocation.getLongitude();
                break;
            case 1: //按 GPS 坐标系转换
                try {
                    desLatLng = new DPoint();
                    desLatLng.setLongitude(aMapLocation.getLongitude());
                    desLatLng.setLatitude(aMapLocation.getLatitude());
                    // The converter takes the point as given in the named source system. Its
                    // result replaces the raw pair only if convert returns without throwing.
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(desLatLng);
                    desLatLng = converter.convert();
                    latitude = desLatLng.getLatitude();
                    Longitude = desLatLng.getLongitude();
                } catch (Exception e) {
                    Log.e("GPS", "111111111");
                    e.printStackTrace();
                }
                break;
            case 2: //按 BAIDU 坐标系转换
                try {
                    Log.e("BAIDU", "22222222222");
                    desLatLng = new DPoint();
                    desLatLng.setLongitude(aMapLocation.getLongitude());
                    desLatLng.setLatitude(aMapLocation.getLatitude());
                    converter.from(CoordinateConverter.CoordType.BAIDU);
                    converter.coord(desLatLng);
                    desLatLng = converter.convert();
                    latitude = desLatLng.getLatitude();
                    Longitude = desLatLng.getLongitude();
                } catch (Exception e) {
                    Log.e("BAIDU", "111111111");
                    e.printStackTrace();
                }
                break;
        }

        Log.e(TAG, Longitude + "," + latitude + aMapLocation.getErrorInfo());

        try {
            JSONObject json = new JSONObject();
            json.put("locType", aMapLocation.getLocationType());
            // Only this JSON result carries the converted pair. The radius is the accuracy
            // reported with the fix.
            json.put("latitude", latitude);
            json.put("longitude", Longitude);
            json.put("radius", aMapLocation.getAccuracy());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coords", json);
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(true);
            //上传定位原始坐标
            params.setxCoordinates(aMapLocation.getLongitude() + "");
            params.setyCoordinates(aMapLocation.getLatitude() + "");
            // The same params object is passed to every upload, so these setters overwrite the
            // previous fix's values and reset the retry count each time.
            params.setRetryCount(1);
            CommonAPI.shared().uploadLocation(params);
        } catch (JSONException e) {
        }
    }
}
