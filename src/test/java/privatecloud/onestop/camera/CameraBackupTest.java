/*
 * Drives camera backup end to end against a fresh OneStopServer for each test: one test signs in
 * through MainActivity's form and checks that a backup job is scheduled, the other pairs with a
 * one-time code and calls Backup.run directly. Uploaded files land in the server's uploads/<user>
 * folder, which the second test reads back to prove the camera photo was stored exactly once.
 */
package privatecloud.onestop.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.branovan.onestop.mobile.TestKeyStore;
import com.branovan.onestop.mobile.TestMediaStore;
import onestop.stubs.OneStopServer;

@RunWith(RobolectricTestRunner.class)
public class CameraBackupTest {
    /**
     * Made anew before each test, so no session, token or upload carries over between tests.
     */
    OneStopServer server;
    Application app;
    /**
     * The "settings" preferences, where the app keeps the origin and the last backup status.
     */
    SharedPreferences settings;

    @Before public void start() throws Exception {
        TestKeyStore.install();
        server = new OneStopServer(0, new File(System.getProperty("stub.folder")));
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("settings", 0);
    }

    @After public void stop() { server.stop(); }

    /**
     * Types the origin without its scheme and presses the form's eighth child, so the index must
     * follow any change to the layout.
     */
    void signIn(MainActivity screen, String password) throws Exception {
        screen.origin.setText(server.origin().replace("https://", ""));
        screen.username.setText("demo");
        screen.password.setText(password);
        ((Button) ((ViewGroup) screen.status.getParent()).getChildAt(7)).performClick();
        // Polls up to 250 times at 20 ms, about five seconds, while a connection is in progress or
        // the status still starts with "Not", idling the main looper so results posted from the
        // background run.
        for (int tries = 0; tries < 250 && (screen.connecting.get() || screen.status.getText().toString().startsWith("Not")); tries++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One last idle runs any update posted after the loop ended.
        ShadowLooper.idleMainLooper();
    }

    @Test public void backupScreenSignsInAndSchedulesBackup() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(screen, "wrong");
        assertEquals("Wrong username or password", screen.status.getText().toString());
        signIn(screen, "demo");
        assertEquals("Connected. Grant photo access to start backup.", screen.status.getText().toString());
        // The saved origin carries the https scheme even though it was typed without one.
        assertEquals(server.origin(), settings.getString("origin", ""));
        // Job id 2101 is the backup job a successful sign-in must schedule.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(2101));
    }

    @Test public void backupRunUploadsNewCameraFilesOnceAndLinksThem() throws Exception {
        // The pairing code is removed on use, so each code pairs only once.
        CameraConnection.pair(app, server.origin(), server.pairingCode("demo"));
        TestMediaStore media = TestMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Only this photo sits in DCIM/Camera; the cat picture is a second image in another
        // folder.
        Uri photo = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_1.jpg", "DCIM/Camera/", "image/jpeg", "camera photo".getBytes());
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cat.jpg", "Pictures/", "image/jpeg", "not in DCIM".getBytes());
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // With no active network the run must stop with this IOException instead of uploading.
        try {
            Backup.run(app, new AtomicBoolean(false));
            throw new AssertionError("ran without a network");
        } catch (java.io.IOException expected) {
            assertEquals("Waiting for the selected network", expected.getMessage());
        }
        // Reports a connected Wi-Fi network with internet capability, which the run then accepts.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        Backup.run(app, new AtomicBoolean(false));
        // The second run finds nothing new; the status check below proves it reported 0 new files.
        Backup.run(app, new AtomicBoolean(false));
        assertTrue(settings.getString("status", ""), settings.getString("status", "").startsWith("Backup check complete. 0 new files."));
        String id = PhoneLibrary.serverId(app, photo);
        // The server names stored files "<id>-<cleaned path>", so a name prefix of the photo's
        // server id finds its copy.
        File[] stored = new File(System.getProperty("stub.folder"), "uploads/demo").listFiles((folder, name) -> name.startsWith(id));
        // One file means the photo was uploaded once across both runs.
        assertEquals(1, stored.length);
        assertEquals("camera photo", new String(Files.readAllBytes(stored[0].toPath())));
    }
}
