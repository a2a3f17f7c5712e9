/*
 * Runs the page's phone media actions through MainActivity under Robolectric against a
 * OneStopServer stub, along with the file viewer and video player activities. Each test starts
 * from reset process-wide instances, an activity connected to the stub, and a signed-in cookie in
 * SecureStore. Several tests also install TestMediaStore or register the TestContacts provider
 * first. Answers are read as their "ok" part, and slower work is awaited by polling.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

/** The page's phone media jobs through MainActivity: captures, local media, library, trash, contacts, files, video. */
@RunWith(RobolectricTestRunner.class)
public class PhoneMediaTest {
    OneStopServer server;
    Application app;
    MainActivity activity;

    @Before public void start() throws Exception {
        TestKeyStore.install();
        PhoneAppTest.newProcess();
        server = new OneStopServer(0, new File(System.getProperty("stub.folder")));
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connects before the cookie is stored, the same order as PhoneAppTest.signedIn, where the
        // address is saved first.
        activity.connect(server.origin());
        new SecureStore(activity).put("cookie", server.signIn("demo", "demo"));
    }

    @After public void stop() { server.stop(); }

    JSONObject call(String action, String body) throws Exception {
        JSONObject answer = new JSONObject(activity.call(action, body));
        if (answer.has("error")) throw new AssertionError(action + ": " + answer.getString("error"));
        // An error fails the test with the action's name. Otherwise the "ok" value is returned, or
        // null when it is not an object; verifiedServerId answers with a string, so those checks
        // read it through activity.call.
        return answer.optJSONObject("ok");
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s in all, and idles the main looper each round
        // so posted main-thread work runs. The final assert fails if the condition never held.
        for (int tries = 0; tries < 250 && !done.getAsBoolean(); tries++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertTrue(done.getAsBoolean());
    }

    String capture(String bytes) throws Exception {
        // Runs start, then one chunk at offset 0 holding the whole body, then finish. The size is
        // the string length, which equals the byte count only for ASCII text such as the test's.
        String id = call("captures.handle", "{\"command\":\"start\",\"size\":" + bytes.length() + ",\"mime\":\"image/jpeg\",\"name\":\"a/b.jpg\"}").getString("captureId");
        String chunk = Base64.encodeToString(bytes.getBytes("UTF-8"), Base64.NO_WRAP);
        assertEquals(bytes.length(), call("captures.handle", "{\"command\":\"chunk\",\"captureId\":\"" + id + "\",\"offset\":0,\"body\":\"" + chunk + "\"}").getInt("offset"));
        assertTrue(call("captures.handle", "{\"command\":\"finish\",\"captureId\":\"" + id + "\"}").getBoolean("saved"));
        return id;
    }

    /**
     * Builds a bare GET that carries only a Range header and hands it to activity.local. Map.of
     * rejects a null value, so range must always be given.
     */
    WebResourceResponse fetch(String path, String range) {
        Uri url = Uri.parse(server.origin() + path);
        return activity.local(new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Range", range); }
        });
    }

    static String text(WebResourceResponse response) throws Exception { return new String(response.getData().readAllBytes(), "UTF-8"); }

    @Test public void pageCaptureIsKeptOnPhoneAndServedInRanges() throws Exception {
        // Reconnects with "localhost" written as "LocalHost", and captures and range requests are
        // then expected to work as before.
        activity.connect(server.origin().replace("localhost", "LocalHost"));
        String id = capture("0123456789");
        JSONObject item = call("captures.local", "").getJSONArray("items").getJSONObject(0);
        assertEquals(id, item.getString("id"));
        // The name "a/b.jpg" comes back as "a_b.jpg", with the slash replaced.
        assertEquals("a_b.jpg", item.getString("name"));
        assertTrue(item.getBoolean("localOnly"));
        // Bytes 2 to 5 of "0123456789" are "2345", answered 206 with Content-Range "bytes 2-5/10".
        // "bytes=20-" starts past the end of the 10 bytes and gets 416.
        WebResourceResponse part = fetch("/__phone/capture?id=" + id, "bytes=2-5");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-5/10", part.getResponseHeaders().get("Content-Range"));
        assertEquals("2345", text(part));
        assertEquals(416, fetch("/__phone/capture?id=" + id, "bytes=20-").getStatusCode());
        // A chunk sent after the capture has finished is refused.
        assertTrue(new JSONObject(activity.call("captures.handle", "{\"command\":\"chunk\",\"captureId\":\"" + id + "\",\"offset\":3,\"body\":\"AA==\"}")).has("error"));
    }

    @Test public void captureWithoutGalleryCopyGoesToCameraTrashAndBack() throws Exception {
        // TestMediaStore is marked full before the capture is made.
        TestMediaStore.install().full = true;
        String id = capture("photo");
        call("captureTrash.move", "{\"id\":\"" + id + "\"}");
        assertEquals(0, call("captures.local", "").getJSONArray("items").length());
        assertEquals(id, call("captureTrash.list", "").getJSONArray("items").getJSONObject(0).getString("captureId"));
        // Restore puts the capture back among the local captures, and restoring it a second time
        // fails with "not in Camera Trash".
        assertTrue(call("captureTrash.restore", "{\"id\":\"" + id + "\"}").getBoolean("restored"));
        assertEquals(id, call("captures.local", "").getJSONArray("items").getJSONObject(0).getString("id"));
        assertTrue(new JSONObject(activity.call("captureTrash.restore", "{\"id\":\"" + id + "\"}")).getString("error").contains("not in Camera Trash"));
    }

    @Test public void nativePhotoSavedToGalleryLeavesNoCameraFile() throws Exception {
        TestMediaStore.install();
        app.getSharedPreferences("settings", 0).edit().putBoolean("enabled", false).commit();
        File photo = new File(app.getFilesDir(), "native-" + java.util.UUID.randomUUID() + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Importing a native photo reports gallery true, and the photo file in app storage is gone
        // afterwards.
        assertTrue(privatecloud.onestop.camera.CaptureQueue.importNative(app, server.origin(), "", photo).getBoolean("gallery"));
        assertFalse(photo.exists());
    }

    @Test public void libraryListsFindsAndVerifiesBackedUpPhotos() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        // Both media read permissions are granted, so the list holds the photo and the video.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Uri photo = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.jpg", "DCIM/Camera/", "image/jpeg", "beach".getBytes());
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "DCIM/Camera/", "video/mp4", "clip".getBytes());
        // Links the photo to server-1 with the SHA-256 of its bytes "beach". verifiedServerId
        // gives server-1 only while the bytes still hash to that value.
        privatecloud.onestop.camera.PhoneLibrary.linked(activity, photo, "server-1", sha256("beach"));
        assertEquals(2, call("library.list", "{\"offset\":0}").getJSONArray("items").length());
        assertEquals(photo.toString(), call("library.find", "{\"serverId\":\"server-1\"}").getJSONArray("items").getJSONObject(0).getString("uri"));
        assertEquals("server-1", new JSONObject(activity.call("library.verifiedServerId", "{\"uri\":\"" + photo + "\"}")).getString("ok"));
        // Rewriting the file as "BEACH" changes its hash, so verifiedServerId now answers "".
        Files.write(media.file(photo).toPath(), "BEACH".getBytes());
        assertEquals("", new JSONObject(activity.call("library.verifiedServerId", "{\"uri\":\"" + photo + "\"}")).getString("ok"));
        assertEquals("beach.jpg", call("metadata.read", "{\"uri\":\"" + photo + "\"}").getString("_display_name"));
        // "bytes=1-" on "BEACH" serves from byte 1 to the end, which is "EACH".
        assertEquals("EACH", text(fetch("/__phone/open?uri=" + photo, "bytes=1-")));
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // value & 255 turns the signed byte into 0 to 255, so each byte gives exactly two hex
        // digits; for example, -1 gives "ff".
        for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    @Test public void phoneMediaGoesToTrashOnlyWhenConfirmed() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        Uri photo = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg", "DCIM/Camera/", "image/jpeg", "old".getBytes());
        // The same uri is sent twice, and the result posted later lists it only once.
        call("phoneTrash", "{\"ids\":[\"" + photo + "\",\"" + photo + "\"]}");
        // Trashing waits for the system confirmation started with request code TRASH. The test
        // marks the row IS_TRASHED itself and then reports RESULT_OK.
        assertEquals(MainActivity.TRASH, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        ContentValues trashed = new ContentValues();
        trashed.put(MediaStore.MediaColumns.IS_TRASHED, 1);
        app.getContentResolver().update(photo, trashed, null, null);
        activity.onActivityResult(MainActivity.TRASH, Activity.RESULT_OK, null);
        // The uri's slashes appear escaped as \/ in the JSON passed to the page.
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("\"phoneTrash\",{\"trashed\":[\"" + photo.toString().replace("/", "\\/") + "\"]}"));
        // An empty list is refused, since only 1 to 500 ids are accepted.
        assertTrue(new JSONObject(activity.call("phoneTrash", "{\"ids\":[]}")).getString("error").startsWith("Choose between 1 and 500"));
    }

    @Test public void contactsAreImportedOnceAllowed() throws Exception {
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
        // Without READ_CONTACTS the list is refused. Granting the permission and delivering the
        // CONTACTS result tells the page permitted true.
        assertTrue(new JSONObject(activity.call("contacts.list", "")).getString("error").startsWith("Allow Contacts permission"));
        call("contacts.ask", "");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(MainActivity.CONTACTS, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("\"contacts\",{\"permitted\":true}"));
        JSONObject contact = call("contacts.list", "").getJSONArray("contacts").getJSONObject(0);
        assertEquals("Ada Lovelace", contact.getString("name"));
        assertEquals("+44 20 1234", contact.getString("workPhone"));
        assertEquals("ada@example.org", contact.getString("email"));
        // The contact photo comes back as a JPEG data URL.
        assertTrue(call("contacts.photo", "{\"id\":\"1\"}").getString("photo").startsWith("data:image/jpeg;base64,"));
    }

    @Test public void openedImageFileIsShown() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "scan.png", "Download/", "image/png", png.toByteArray());
        OpenFileActivity viewer = Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_VIEW).setData(image)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The image loads after setup, so the test waits for a third child and expects it to be an
        // ImageView.
        await(() -> root.getChildCount() == 3);
        assertTrue(root.getChildAt(2) instanceof ImageView);
    }

    @Test public void videoPlayerOpensStreamReturnsPositionAndReportsToServer() throws Exception {
        String path = "/api/video/stream?ticket=" + "b".repeat(64);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent()
                .putExtra("path", path).putExtra("source", "media").putExtra("item", "0f8fad5b-d9cb-469f-a165-70867728950e").putExtra("position", 42.0)).setup();
        VideoPlayerActivity player = controller.get();
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The VideoView ends up with the stub's origin plus the given path.
        await(() -> (server.origin() + path).equals(shadowOf(video).getVideoURIString()));
        // Going back returns RESULT_OK with the position, which here is still the start value 42.
        player.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(42.0, shadowOf(player).getResultIntent().getDoubleExtra("position", 0), 0);
        // Pausing and stopping the player leads to exactly one metrics report at the stub.
        controller.pause().stop();
        await(() -> server.metricsReceived() == 1);
    }
}
