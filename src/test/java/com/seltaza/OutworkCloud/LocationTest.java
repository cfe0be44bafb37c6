/*
 * Drives the two location plugins under Robolectric. BaiduLocation answers one-shot position
 * requests from a simulated GPS fix fed into the system LocationManager. BaiduLoatioinNewPlugin
 * starts LocationService, which uploads fixes to a MockWebServer. Answers arrive asynchronously,
 * so the helpers feed fixes or idle every looper for a bounded number of rounds until the harness
 * holds an answer for the callback id. The expected converted coordinates come from the converter
 * library itself rather than from fixed numbers.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.nortalor.service.LocationService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Both location permissions. They are passed to App.start to have them granted, and in the
     * permission test they are granted on the shadow application.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * A fresh server for each test, shut down in stop after each one.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The host's GPS: feeds a fix and idles AMap's loopers. */
    static void feedFix() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        idleLocation();
    }

    /** Lets a second pass on the main looper, then idles AMap's loopers. */
    static void idleLocation() {
        // One second of main-looper time lets delayed main-thread work run before the background
        // loopers are drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Looper lp : ShadowLooper.getAllLoopers()) {
            // The main looper has already been advanced, and loopers whose threads have ended
            // can't be idled.
            if (lp == Looper.getMainLooper() || !lp.getThread().isAlive()) {
                continue;
            }
            // A looper can quit between the liveness check and the idle call, which then throws
            // IllegalStateException; that case is ignored.
            try {
                shadowOf(lp).idle();
            } catch (IllegalStateException quitMeanwhile) {
                // the looper ended meanwhile
            }
        }
        App.idle();
    }

    private static JSONObject locate(App app, int type) throws Exception {
        // The test uses locationType 0, 1 and 2. The answers for 1 and 2 are compared with GPS and
        // BAIDU conversions of the type-0 answer.
        String id = app.exec("BaiduLocation", "getCurrentPosition", "[{\"Type\":\"gcj02\",\"locationType\":" + type + "}]");
        // At most 30 rounds of feeding a fix. The loop stops as soon as an answer for this id is
        // held, and the ok assertion below fails if none came.
        for (int i = 0; i < 30 && !app.hasAnswer(id); i++) {
            feedFix();
        }
        App.Result r = app.next(id);
        assertTrue(r.toString(), r.ok);
        // A successful answer is expected to be sent with keep set.
        assertTrue(r.keep);
        return new JSONObject(r.payload).getJSONObject("coords");
    }

    /**
     * Converts one point with the converter library directly, giving the value the plugin is
     * expected to produce.
     */
    private static double[] convert(double lat, double lon, CoordinateConverter.CoordType from) throws Exception {
        CoordinateConverter c = new CoordinateConverter(RuntimeEnvironment.getApplication());
        c.from(from);
        c.coord(new DPoint(lat, lon));
        DPoint p = c.convert();
        return new double[]{p.getLatitude(), p.getLongitude()};
    }

    @Test
    public void currentPositionRawAndConverted() throws Exception {
        App app = App.start(LOCATION);
        JSONObject raw = locate(app, 0);
        assertEquals(5.0, raw.getDouble("radius"), 0.01);
        double lat = raw.getDouble("latitude");
        double lon = raw.getDouble("longitude");
        // The type-0 answer is not the fed fix (31.2304, 121.4737). It is shifted by about -0.0019
        // in latitude and +0.0045 in longitude.
        assertEquals(31.2285, lat, 0.001);
        assertEquals(121.4782, lon, 0.001);
        double[] gps = convert(lat, lon, CoordinateConverter.CoordType.GPS);
        JSONObject fromGps = locate(app, 1);
        // The 1e-9 tolerance means type 1 must equal exactly what the library gives when the raw
        // answer is treated as GPS input.
        assertEquals(gps[0], fromGps.getDouble("latitude"), 1e-9);
        assertEquals(gps[1], fromGps.getDouble("longitude"), 1e-9);
        double[] baidu = convert(lat, lon, CoordinateConverter.CoordType.BAIDU);
        JSONObject fromBaidu = locate(app, 2);
        assertEquals(baidu[0], fromBaidu.getDouble("latitude"), 1e-9);
        assertEquals(baidu[1], fromBaidu.getDouble("longitude"), 1e-9);
    }

    @Test
    public void failedFixIsAnError() throws Exception {
        App app = App.start(LOCATION);
        // Only the loopers are idled here and no fix is fed, so the request must end in an error
        // answer.
        String id = app.exec("BaiduLocation", "getCurrentPosition", "[{\"Type\":\"gcj02\",\"locationType\":0}]");
        for (int i = 0; i < 30 && !app.hasAnswer(id); i++) {
            idleLocation();
        }
        App.Result r = app.next(id);
        assertFalse(r.toString(), r.ok);
    }

    @Test
    public void permissionRequestedGrantOrDenial() throws Exception {
        App app = App.start();
        String id = app.exec("BaiduLocation", "getCurrentPosition", "[{\"Type\":\"gcj02\",\"locationType\":0}]");
        ShadowActivity.PermissionsRequest req = shadowOf(app.activity).getLastRequestedPermission();
        // Started without permissions, the request asks for both location permissions.
        assertEquals(2, req.requestedPermissions.length);
        // One grant and one denial count as a refusal, answered with the fixed permission message.
        app.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        App.Result r = app.next(id);
        assertFalse(r.ok);
        assertEquals("定位权限没开启,功能没法使用", r.payload);

        id = app.exec("BaiduLocation", "getCurrentPosition", "[{\"Type\":\"gcj02\",\"locationType\":0}]");
        req = shadowOf(app.activity).getLastRequestedPermission();
        // The permissions are granted on the shadow application before the result arrives, so the
        // location request that follows can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        app.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        for (int i = 0; i < 30 && !app.hasAnswer(id); i++) {
            feedFix();
        }
        assertTrue(app.next(id).ok);
    }

    @Test
    public void backgroundUploadRetriesAndStops() throws Exception {
        App app = App.start(LOCATION);
        // Queue order matters: a 500 comes first and must be followed by a retry, then successes,
        // the first of which carries an extra key.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"extra\":1}"));
        for (int i = 0; i < 10; i++) {
            server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        }
        String id = app.exec("BaiduLoatioinNewPlugin", "startLocation", "[{\"accountNo\":\"A1\",\"accountType\":\"2\",\"baseUrl\":\""
                + server.url("/") + "\",\"locationInterval\":2,\"locationType\":1}]");
        // startLocation only starts the service. The test builds and runs LocationService itself
        // from the captured intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        // Ten rounds of idling with no fix fed must produce no upload.
        for (int i = 0; i < 10; i++) {
            idleLocation();
        }
        assertEquals(0, server.getRequestCount());
        // Fixes are fed with 50 ms sleeps until three requests arrive or 90 rounds pass. The
        // sleeps give background work real time.
        for (int i = 0; i < 90 && server.getRequestCount() < 3; i++) {
            feedFix();
            App.sleep(50);
        }
        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", first.getMethod());
        assertEquals("/registration/recordLocation", first.getRequestUrl().encodedPath());
        assertEquals("A1", first.getRequestUrl().queryParameter("accountNo"));
        assertEquals("2", first.getRequestUrl().queryParameter("accountType"));
        // xCoordinates carries the longitude and yCoordinates the latitude, both matching the raw
        // type-0 answer.
        assertEquals(121.4782, Double.parseDouble(first.getRequestUrl().queryParameter("xCoordinates")), 0.001);
        assertEquals(31.2285, Double.parseDouble(first.getRequestUrl().queryParameter("yCoordinates")), 0.001);
        // The second and third requests repeat the first one's path and query exactly, the second
        // being the retry after the 500.
        RecordedRequest retry = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(first.getPath(), retry.getPath());
        assertEquals(first.getPath(), server.takeRequest(5, TimeUnit.SECONDS).getPath());

        // endLocation stops the service, and the startLocation callback never receives an answer.
        app.exec("BaiduLoatioinNewPlugin", "endLocation", "[]");
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.hasAnswer(id));
    }

    @Test
    public void emptyFieldsStartNothing() throws Exception {
        App app = App.start(LOCATION);
        assertEquals("accountNo为空", app.call("BaiduLoatioinNewPlugin", "startLocation", "[{\"accountType\":\"2\",\"baseUrl\":\"http://h/\"}]").payload);
        assertEquals("accountType为空", app.call("BaiduLoatioinNewPlugin", "startLocation", "[{\"accountNo\":\"A1\",\"baseUrl\":\"http://h/\"}]").payload);
        assertEquals("baseUrl为空", app.call("BaiduLoatioinNewPlugin", "startLocation", "[{\"accountNo\":\"A1\",\"accountType\":\"2\"}]").payload);
        // Each empty-field case is rejected before any service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
