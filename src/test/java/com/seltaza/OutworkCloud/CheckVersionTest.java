/*
 * Exercises the version-check plugin end to end under Robolectric. A MockWebServer plays both the
 * version endpoint and the download host, and it serves bodies from the answers map by request
 * path. Every check goes through check(), which calls the plugin, drives the UpdateService it
 * asked to start, and polls for the activity that service opens. The tests then read the recorded
 * request body, build UpdateDialogActivity from the returned intent and press its dialog buttons,
 * covering download, forced exit, defaulted options and the no-update case.
 */
package com.seltaza.OutworkCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.nortalor.plugins.UpdateDialogActivity;
import com.nortalor.service.UpdateService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {

    /**
     * One server per test instance, shut down in stop() after each test.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Response bodies keyed by request path. The dispatcher answers 404 for any path not put here,
     * so an APK URL serves bytes only after its path is added, as
     * updateOfferedDialogConfirmDownloads does before calling check().
     */
    private final Map<String, String> answers = new HashMap<>();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void getVersionAnswersVersionName() throws Exception {
        App app = App.start();
        // The version name "1.0.0" is the one later sent as versionNo=1.0.0 in the check request
        // body.
        assertEquals("1.0.0", app.call("CheckVersionPlugin", "getVersion", "[]").payload);
    }

    /**
     * Checks with the page's options (method and params left out when params is null), runs the
     * service the host would start, answers the dialog intent or null.
     */
    private Intent check(App app, String params, String answer) throws Exception {
        answers.put("/app/version", answer);
        // The dispatcher reads the answers map on every request, so paths added after this point
        // still resolve.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = answers.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        String url = server.url("/app/version").toString();
        // The options are one JSON object inside a JSON array. params is spliced in raw, so
        // callers pass a JSON string literal such as "\"not json\"", and a null params drops both
        // method and params from the object.
        App.Result r = app.call("CheckVersionPlugin", "checkVersion",
                "[{\"url\":\"" + url + "\"" + (params == null ? "" : ",\"method\":\"post\",\"params\":" + params) + "}]");
        assertTrue(r.ok);
        Application ctx = RuntimeEnvironment.getApplication();
        // Robolectric only records started services, so the intent is checked here and the service
        // is then built and given its start command by hand.
        Intent serviceIntent = shadowOf(ctx).getNextStartedService();
        assertEquals(UpdateService.class.getName(), serviceIntent.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, serviceIntent).create().startCommand(0, 1);
        // Polls for up to 500 rounds of 10 ms, about 5 s. Once the server has seen a request and
        // more than 100 rounds have passed (about 1 s), it stops and returns null, which the tests
        // read as "no dialog opened".
        for (int i = 0; i < 500; i++) {
            App.idle();
            Intent started = shadowOf(ctx).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (server.getRequestCount() > 0 && i > 100) {
                break;
            }
            App.sleep(10);
        }
        return null;
    }

    @Test
    public void updateOfferedDialogConfirmDownloads() throws Exception {
        App app = App.start();
        answers.put("/files/app-1.1.0.apk", "APK-BYTES");
        String apk = server.url("/files/app-1.1.0.apk").toString();
        // params is a JSON string that itself holds an object; the assertions below expect each of
        // its fields as a key=value pair in the request body.
        Intent dialogIntent = check(app, "\"{\\\"accountNo\\\":\\\"A1\\\",\\\"accountType\\\":\\\"2\\\",\\\"sysUserId\\\":\\\"9\\\"}\"",
                "{\"versionNo\":\"1.1.0\",\"downloadUrl\":\"" + apk + "\",\"updateMsg\":\"Bug fixes\",\"isForceUpdate\":false}");
        RecordedRequest req = server.takeRequest();
        String body = req.getBody().readUtf8();
        assertEquals("POST", req.getMethod());
        // The body carries appType=1 and the current versionNo alongside the three account fields
        // taken from params.
        for (String p : new String[]{"appType=1", "versionNo=1.0.0", "accountNo=A1", "accountType=2", "sysUserId=9"}) {
            assertTrue(body, body.contains(p));
        }
        assertNotNull(dialogIntent);
        assertEquals(UpdateDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());

        UpdateDialogActivity dialogActivity = Robolectric.buildActivity(UpdateDialogActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bug fixes", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming starts the download from the path registered above; the file is expected
        // under the activity's "versionchecklib" external files directory.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File file = new File(dialogActivity.getExternalFilesDir("versionchecklib"), "app-1.1.0.apk");
        // Waits up to about 5 s for the dialog activity to finish, which happens once the download
        // has been written.
        for (int i = 0; i < 500 && !dialogActivity.isFinishing(); i++) {
            App.idle();
            App.sleep(10);
        }
        assertTrue(dialogActivity.isFinishing());
        assertEquals("APK-BYTES", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // A non-forced update leaves the host activity running.
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void forcedUpdateDismissedFinishesApp() throws Exception {
        App app = App.start();
        // A params string that is not JSON still yields a request, and its body has accountNo=
        // with no value.
        Intent dialogIntent = check(app, "\"not json\"",
                "{\"versionNo\":\"2.0\",\"downloadUrl\":\"http://127.0.0.1:1/a.apk\",\"updateMsg\":\"Must update\",\"isForceUpdate\":true}");
        assertNotNull(dialogIntent);
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("appType=1") && body.contains("accountNo="));
        UpdateDialogActivity dialogActivity = Robolectric.buildActivity(UpdateDialogActivity.class, dialogIntent).setup().get();
        // On a forced update the negative button finishes both the dialog activity and the host
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(dialogActivity.isFinishing());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void optionsLeftOutTakeTheirDefaults() throws Exception {
        App app = App.start();
        // With no options at all the plugin still starts the service. The service then stops
        // itself and opens no activity.
        assertTrue(app.call("CheckVersionPlugin", "checkVersion", "[]").ok);
        Intent noUrl = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), noUrl.getComponent().getClassName());
        UpdateService service = Robolectric.buildService(UpdateService.class, noUrl).create().startCommand(0, 1).get();
        App.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A URL with no params, and a reply without isForceUpdate, still gets an offer dialog and
        // a body containing appType=1.
        assertNotNull(check(app, null, "{\"versionNo\":\"1.1.0\",\"downloadUrl\":\"http://127.0.0.1:1/a.apk\",\"updateMsg\":\"new\"}"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("appType=1"));
    }

    @Test
    public void noNewVersionOpensNothing() throws Exception {
        App app = App.start();
        // The reply's versionNo equals the app's 1.0.0, so no dialog opens even though exactly one
        // request was made.
        assertNull(check(app, "\"\"", "{\"versionNo\":\"1.0.0\",\"downloadUrl\":\"http://127.0.0.1:1/a.apk\",\"updateMsg\":\"same\"}"));
        assertEquals(1, server.getRequestCount());
    }
}
