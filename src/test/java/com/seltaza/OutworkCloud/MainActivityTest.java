/*
 * Checks MainActivity startup under Robolectric. The start page is loaded, and every name in
 * PLUGINS resolves through the plugin manager. The storage-permission outcome decides whether the
 * page loads, the permission is asked again, or a dialog closes the activity. The push
 * registration id is stored once under deviceToken, and resuming clears the badge. State is read
 * by reflection: CordovaActivity's appView for the loaded URL and CloudDbManager's db for the
 * database handle.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortalor.db.CloudDbManager;

import java.lang.reflect.Field;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Service names that must each map to a plugin after startup.
     */
    static final String[] PLUGINS = {"SqlitedbPlugin", "CheckVersionPlugin", "CapturePlugin", "GetRealPathPlugin",
            "ImageUtilsPlugin", "QRcodePlugin", "BackPlugin", "BaiduLocation", "BaiduLoatioinNewPlugin",
            "GpriterPlugin", "HYPriterPlugin", "PrintInfoPlugin", "ICCardPlugin"};

    @Before
    public void reset() throws Exception {
        // Clears the harness's static state so activities and results from earlier tests don't
        // leak into this one.
        App.resetStatics();
    }

    private static String loadedUrl(MainActivity a) throws Exception {
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        CordovaWebView view = (CordovaWebView) f.get(a);
        // A null appView yields null, which the permission test reads as "no page loaded".
        return view == null ? null : shadowOf((SystemWebView) view.getView()).getLastLoadedUrl();
    }

    @Test
    public void startsAndLoadsPage() throws Exception {
        App app = App.start();
        String url = loadedUrl(app.activity);
        assertEquals("file:///android_asset/www/index.html", url);
        System.out.println("MainActivity loaded " + url);
        for (String name : PLUGINS) {
            assertNotNull(name, app.webView().getPluginManager().getPlugin(name));
            System.out.println("  plugin " + name + " -> " + app.webView().getPluginManager().getPlugin(name).getClass().getName());
        }
    }

    @Test
    public void storagePermissionBranches() throws Exception {
        // not granted: the four permissions are asked for and nothing loads yet
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // 12 is the request code of the storage request, and every result below is delivered with
        // that same code.
        assertEquals(12, first.requestCode);
        assertEquals(4, first.requestedPermissions.length);
        assertNull(loadedUrl(a));

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // denied where the system would ask again: asks again
        PackageManager pm = a.getPackageManager();
        // When a rationale should be shown, a denial leads to a new request and no dialog.
        shadowOf(pm).setShouldShowRequestPermissionRationale(App.STORAGE[0], true);
        a.onRequestPermissionsResult(12, first.requestedPermissions, denied);
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a grant loads the page
        a.onRequestPermissionsResult(12, first.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("file:///android_asset/www/index.html", loadedUrl(a));

        // denied with "don't ask again": the dialog explains, its button closes the activity
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(pm).setShouldShowRequestPermissionRationale(App.STORAGE[0], false);
        b.onRequestPermissionsResult(12, first.requestedPermissions, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(b.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the click before isFinishing is checked.
        App.idle();
        assertTrue(b.isFinishing());

        // the mount permission is the system's own: write storage alone loads the page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(App.STORAGE[0]);
        assertEquals("file:///android_asset/www/index.html", loadedUrl(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static String[] tokenRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("cache-db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // cache-db is opened read-only. Each deviceToken row is rendered as "id:value" so both the
        // row id and the stored value can be compared.
        try (Cursor cursor = db.rawQuery("select _id, CACHE_VALUE from CACHE_DAO_MODEL where CACHE_KEY = ?", new String[]{"deviceToken"})) {
            String[] rows = new String[cursor.getCount()];
            // moveToNext both advances the cursor and ends the loop, while i tracks the array
            // slot.
            for (int i = 0; cursor.moveToNext(); i++) {
                rows[i] = cursor.getLong(0) + ":" + cursor.getString(1);
            }
            return rows;
        } finally {
            db.close();
        }
    }

    @Test
    public void resumeKeepsRegistrationIdAndClearsBadge() throws Exception {
        App app = App.start();
        String regId = JPushInterface.getRegistrationID(app.activity);
        // A non-empty id is needed for the stored-row check below to mean anything.
        assertFalse(regId.isEmpty());
        String[] rows = tokenRows();
        assertEquals(1, rows.length);
        assertTrue(rows[0].endsWith(":" + regId));

        // The badge is set to 5 and then paused and resumed. It must drop to 0, while the token
        // row keeps the same id and value.
        BadgeUtils.BadgeNum = 5;
        app.controller.pause().resume();
        assertEquals(0, BadgeUtils.BadgeNum);
        String[] again = tokenRows();
        assertEquals(1, again.length);
        assertEquals(rows[0], again[0]);

        // Opens the database, then reads CloudDbManager's handle so the test can check that
        // destroying the activity closes it.
        CloudDbManager.getInstance().openDB();
        Field f = CloudDbManager.class.getDeclaredField("db");
        f.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) f.get(CloudDbManager.getInstance());
        assertTrue(db.isOpen());
        app.controller.pause().stop().destroy();
        assertFalse(db.isOpen());
    }
}
