package com.seltaza.OutworkCloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nortalor.db.CloudDbManager;
import com.nortalor.greendao.utils.CacheDao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test harness: starts MainActivity as the launcher does and calls plugins the way the page does,
 * through the PluginManager, reading answers back from the bridge's message queue.
 */
final class App {
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.MOUNT_UNMOUNT_FILESYSTEMS"};

    /** One answer on the bridge: ok (S) or failed (F), keepCallback, Cordova status, payload. */
    static final class Result {
        final boolean ok;
        final boolean keep;
        final String callbackId;
        final String payload;

        Result(String encoded) {
            ok = encoded.charAt(0) == 'S';
            keep = encoded.charAt(1) == '1';
            String[] parts = encoded.split(" ", 3);
            callbackId = parts[1];
            String p = parts[2];
            payload = p.startsWith("s") ? p.substring(1) : p;
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + payload;
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private final List<Result> pending = new ArrayList<>();
    private int nextId = 1;

    private App(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        webView = (CordovaWebView) f.get(activity);
        Field qf = SystemWebViewEngine.class.getDeclaredField("nativeToJsMessageQueue");
        qf.setAccessible(true);
        queue = (NativeToJsMessageQueue) qf.get(webView.getEngine());
        queue.setBridgeMode(0);
        queue.setPaused(true);
    }

    /** Clears the singletons a previous test's application left behind. */
    static void resetStatics() throws Exception {
        setStatic(CloudDbManager.class, "dbManager", null);
        setStatic(CacheDao.class, "instance", null);
        MainActivity.isForeground = false;
        BadgeUtils.BadgeNum = 0;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts MainActivity with storage granted, so the page loads at once. */
    static App start(String... extraPermissions) throws Exception {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        if (extraPermissions.length > 0) {
            shadowOf(app).grantPermissions(extraPermissions);
        }
        return new App(Robolectric.buildActivity(MainActivity.class).setup());
    }

    CordovaWebView webView() {
        return webView;
    }

    /** Calls a plugin as cordova.exec does; answers the callback id. */
    String exec(String service, String action, String rawArgs) {
        String id = service + (nextId++);
        webView.getPluginManager().exec(service, action, id, rawArgs);
        return id;
    }

    /** Calls a plugin and waits for its first answer. */
    Result call(String service, String action, String rawArgs) {
        return next(exec(service, action, rawArgs));
    }

    /** Waits (idling the main looper) up to 20 s for the next answer to callback id. */
    Result next(String id) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            drain();
            for (Iterator<Result> it = pending.iterator(); it.hasNext(); ) {
                Result r = it.next();
                if (r.callbackId.equals(id)) {
                    it.remove();
                    return r;
                }
            }
            sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    /** True when an answer to id is waiting now (after idling). */
    boolean hasAnswer(String id) {
        drain();
        for (Result r : pending) {
            if (r.callbackId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper, then moves every queued answer to pending. */
    private void drain() {
        idle();
        String enc;
        while ((enc = queue.popAndEncode(false)) != null) {
            parse(enc);
        }
    }

    private void parse(String enc) {
        int i = 0;
        while (i < enc.length()) {
            int sp = enc.indexOf(' ', i);
            int len = Integer.parseInt(enc.substring(i, sp));
            String msg = enc.substring(sp + 1, sp + 1 + len);
            if (msg.charAt(0) == 'S' || msg.charAt(0) == 'F') {
                pending.add(new Result(msg));
            }
            i = sp + 1 + len;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
