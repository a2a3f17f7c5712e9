/*
 * Drives the phone app's MainActivity under Robolectric against a OneStopServer stub, the way the
 * page does. Each test signs in through the first screen, sends page actions through call, and
 * checks what follows: stored settings, started activities and their extras, scheduled jobs and
 * posted notifications. start resets the process-wide instances and calls TestKeyStore.install
 * before anything builds a SecureStore, and stop shuts the stub down after each test.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import onestop.stubs.OneStopServer;
import privatecloud.onestop.camera.NativeCameraActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {
    OneStopServer server;
    Application app;

    @Before public void start() throws Exception {
        TestKeyStore.install();
        newProcess();
        // The stub's folder comes from the stub.folder system property, so the test run has to set
        // it.
        server = new OneStopServer(0, new File(System.getProperty("stub.folder")));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stop() { server.stop(); }

    /** Each test is a new app process: drops the process-wide instances that the last one made. */
    static void newProcess() throws Exception {
        // Sets the static shared field of NetworkConnection and ServerDiscovery to null by
        // reflection. Without this, a singleton made by an earlier test would carry into the next
        // one, for example ServerDiscovery with its server and local addresses.
        for (Class<?> type : new Class<?>[] {NetworkConnection.class, ServerDiscovery.class}) {
            java.lang.reflect.Field shared = type.getDeclaredField("shared");
            shared.setAccessible(true);
            shared.set(null, null);
        }
    }

    /** Starts the phone app as a user does: types the server's address on the first screen. */
    MainActivity signedIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(server.origin().replace("https://", "") + "/");
        ((Button) form.getChildAt(2)).performClick();
        // The cookie from the stub's sign-in is written encrypted under "cookie" only after the
        // address has been submitted.
        new SecureStore(activity).put("cookie", server.signIn("demo", "demo"));
        return activity;
    }

    JSONObject call(MainActivity activity, String action, String body) throws Exception {
        // activity.call answers with a JSON object holding either "ok" or "error". An error
        // becomes an AssertionError that names the action, so tests that expect an error call
        // activity.call directly.
        JSONObject answer = new JSONObject(activity.call(action, body));
        if (answer.has("error")) throw new AssertionError(action + ": " + answer.getString("error"));
        return answer;
    }

    @Test public void startStoresNormalizedServerAndLoadsItsPage() throws Exception {
        MainActivity activity = signedIn();
        assertEquals(server.origin(), new SecureStore(activity).get("server"));
        assertEquals(server.origin() + "/", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals("{\"error\":\"Enter a server hostname or IP using HTTPS, without a path. Its certificate must be trusted by this phone.\"}",
                new JSONObject().put("error", errorOf(() -> ServerPolicy.normalize("http://x"))).toString());
    }

    static String errorOf(org.junit.function.ThrowingRunnable run) {
        // Returns null when run finishes without throwing, otherwise the thrown message.
        try { run.run(); return null; } catch (Throwable error) { return error.getMessage(); }
    }

    @Test public void connectionSettingsAreReadAndChanged() throws Exception {
        MainActivity activity = signedIn();
        // The label " Home  net " comes back trimmed with its inner spaces collapsed to "Home
        // net", and the same text is stored under "preferred-network-label".
        JSONObject info = call(activity, "network.preferences", "{\"label\":\" Home  net \",\"mobileAway\":true}").getJSONObject("ok");
        assertEquals("Home net", info.getString("preferredNetworkLabel"));
        assertTrue(info.getBoolean("mobileAway"));
        assertEquals("Home net", new SecureStore(activity).get("preferred-network-label"));
        // Asking for mobile data together with mobileAway is refused with an error, so this check
        // goes through activity.call rather than call.
        assertTrue(new JSONObject(activity.call("network.preferences", "{\"mobileAway\":true,\"allowMobileData\":true}")).getString("error").startsWith("Mobile data needs"));
    }

    @Test public void pageOpensPlayerTrailerAndCameraAndGetsResults() throws Exception {
        MainActivity activity = signedIn();
        // The stream ticket is 64 characters long, and the start position 12.5 reaches the player
        // intent as a double extra.
        call(activity, "video.play", "{\"path\":\"/api/video/stream?ticket=" + "a".repeat(64) + "\",\"source\":\"movies\",\"item\":\"m1\",\"title\":\"Film\",\"position\":12.5}");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(12.5, player.getDoubleExtra("position", 0), 0);
        // Screenshots count as allowed until the "screenshots" action turns them off, and the
        // camera intent at the end then carries false.
        assertTrue(player.getBooleanExtra("screenshots", false));
        shadowOf(activity).receiveResult(player, android.app.Activity.RESULT_OK, new Intent().putExtra("position", 30.0).putExtra("watched", true));
        call(activity, "trailer", "{\"key\":\"abcdefghijk\"}");
        assertEquals("abcdefghijk", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));
        call(activity, "screenshots", "{\"allowed\":false}");
        call(activity, "camera.open", "{\"lock\":true}");
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(server.origin(), camera.getStringExtra("serverAddress"));
        assertEquals(false, camera.getBooleanExtra("screenshots", true));
    }

    @Test public void musicSessionReachesServer() throws Exception {
        MainActivity activity = signedIn();
        call(activity, "music.update", "{\"vaultId\":\"song-1\",\"active\":true}");
        assertEquals("documents/song-1/true", server.playing("demo"));
    }

    @Test public void cameraPairsFromThePageAndStoryAlertArrives() throws Exception {
        MainActivity activity = signedIn();
        // The pairing code comes from the stub for the signed-in user, and pairing answers with
        // connected true.
        JSONObject status = call(activity, "camera.control", "{\"command\":\"pair\",\"code\":\"" + server.pairingCode("demo") + "\"}").getJSONObject("ok");
        assertTrue(status.getBoolean("connected"));
        call(activity, "stories", "{\"enabled\":true}");
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(StoryJob.JOB));
        StoryJob job = Robolectric.buildService(StoryJob.class).create().get();
        // Checking twice still leaves one notification: the second check posts no second alert.
        job.check();
        job.check();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test public void dueOrganizerReminderIsNotifiedOnce() throws Exception {
        MainActivity activity = signedIn();
        // One reminder fell due a second ago and the other is an hour ahead, so only "Dentist"
        // should be notified.
        server.reminder("demo", "r1", "Dentist", System.currentTimeMillis() - 1000);
        server.reminder("demo", "r2", "Later", System.currentTimeMillis() + 3_600_000);
        call(activity, "organizer", "{\"enabled\":true}");
        OrganizerAlerts.check(app);
        OrganizerAlerts.deliver(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Dentist", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
