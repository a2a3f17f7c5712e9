/*
 * The phone app's start: a full-screen WebView showing the stored server's web app, with the
 * "OneStopAndroid" bridge that hands the page's requests to the phone code and returns its JSON.
 * With no stored server it asks for the address, stores it normalized in SecureStore and loads it.
 * Results that arrive later (activities, permissions, network changes) reach the page through
 * window.onestopResult(name, json). Page requests under /__phone/ are served from local media.
 */
package com.branovan.onestop.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import privatecloud.onestop.camera.CameraConnection;
import privatecloud.onestop.camera.CaptureQueue;
import privatecloud.onestop.camera.CaptureTrash;
import privatecloud.onestop.camera.LocalMedia;
import privatecloud.onestop.camera.NativeCameraActivity;
import privatecloud.onestop.camera.PhoneLibrary;
import privatecloud.onestop.camera.PhotoMetadata;

/**
 * The activity is also the object exposed to the page. server holds the normalized origin and is
 * "" until one is stored or typed; open, local and onNewIntent all depend on it.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for activity and permission results. CONTACTS + 1 (6) is used for the
     * notification permission request, which onRequestPermissionsResult does not report.
     */
    static final int VIDEO = 1, CAMERA = 2, TRAILER = 3, TRASH = 4, CONTACTS = 5;
    WebView web;
    SecureStore secure;
    String server = "";
    /**
     * Holds the URIs passed to the system trash request until its TRASH result arrives; it is
     * cleared after that result.
     */
    List<Uri> trashing;
    /**
     * Sends "network" with null data so the page knows to ask again. The same Runnable instance is
     * kept so onDestroy can remove it.
     */
    private final Runnable networkChanged = () -> result("network", null);

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The screen-capture rule is applied before any content is shown.
        ScreenCapturePolicy.apply(getWindow(), this, false);
        // If SecureStore or the network setup throws, server stays "" and the address form is
        // shown.
        try {
            secure = new SecureStore(this);
            server = secure.get("server");
            NetworkConnection.shared(this).addListener(networkChanged);
        } catch (Exception error) { server = ""; }
        if (server.isEmpty()) ask(""); else open(getIntent());
    }

    /** Asks for the server address; a refused address shows why. */
    void ask(String message) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 40, 32, 20);
        TextView title = new TextView(this);
        title.setText("Connect to your OneStop server");
        title.setTextSize(22);
        layout.addView(title);
        EditText address = new EditText(this);
        address.setHint("Server URL or IP (HTTPS)");
        address.setSingleLine();
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(address);
        Button connect = new Button(this);
        connect.setText("Connect");
        // A failed connect rebuilds the whole form with the exception message, so the typed text
        // is not kept.
        connect.setOnClickListener(view -> {
            try { connect(address.getText().toString()); }
            catch (Exception error) { ask(error.getMessage()); }
        });
        layout.addView(connect);
        TextView status = new TextView(this);
        status.setText(message);
        layout.addView(status);
        setContentView(layout);
    }

    /**
     * The address is normalized before it is stored, so the stored origin, the loaded URL and the
     * origin check in local all use the same string. If normalize throws, nothing is stored.
     */
    void connect(String typed) throws Exception {
        server = ServerPolicy.normalize(typed);
        secure.put("server", server);
        configure();
        open(getIntent());
    }

    /**
     * Pushes the current server and stored local address to the three components that route to the
     * server. It runs again whenever either value changes.
     */
    void configure() throws Exception {
        String local = secure.get("local-address");
        NetworkConnection.shared(this).configure(server);
        LocalServerRoute.configure(server, local);
        ServerDiscovery.shared(this).configure(server, local);
    }

    /** Loads the web app, or the story a notification names. */
    void open(Intent intent) {
        // The WebView is created and configured once. Later calls only set it as the content and
        // load a URL.
        if (web == null) {
            web = new WebView(this);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setAllowFileAccess(false);
            web.addJavascriptInterface(this, "OneStopAndroid");
            web.setWebViewClient(new WebViewClient() {
                // Copies the WebView's cookie for the server into SecureStore whenever it changes.
                // The music actions in handle and OrganizerAlerts.check send this stored cookie.
                @Override public void onPageFinished(WebView view, String url) {
                    String cookie = CookieManager.getInstance().getCookie(server);
                    try { if (cookie != null && !cookie.equals(secure.get("cookie"))) secure.put("cookie", cookie); }
                    catch (Exception ignored) {}
                }
                // Returning null lets the WebView load the request itself; local returns null for
                // everything that is not a same-origin /__phone/ path.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return local(request);
                }
            });
        }
        setContentView(web);
        String story = intent == null ? null : intent.getStringExtra("storyId");
        // A storyId is used only if it is exactly 36 lowercase hex digits and hyphens, the shape
        // of a UUID. Anything else loads the root page.
        web.loadUrl(server + (story != null && story.matches("[a-f0-9-]{36}") ? "/?story=" + story : "/"));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in connect, see the newest
        // intent.
        setIntent(intent);
        if (!server.isEmpty()) open(intent);
    }

    WebResourceResponse local(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (server.isEmpty() || !server.equalsIgnoreCase(url.getScheme() + "://" + url.getAuthority()) || url.getPath() == null || !url.getPath().startsWith("/__phone/")) return null;
        // The Range header is passed along so media can be read in parts, for example when
        // seeking.
        String range = request.getRequestHeaders().get("Range");
        try {
            switch (url.getPath()) {
                case "/__phone/poster": return LocalMedia.poster(this, url.getQueryParameter("uri"), url.getQueryParameter("id"));
                case "/__phone/open": return LocalMedia.open(this, url.getQueryParameter("uri"), range);
                case "/__phone/capture": return LocalMedia.openCapture(this, url.getQueryParameter("id"), range);
                // Unknown /__phone/ paths and any exception from LocalMedia both get a plain 404.
                default: return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
            }
        } catch (Exception error) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    /** Tells the page about a late result; null sends no data. */
    void result(String name, JSONObject value) {
        if (web == null) return;
        // The name is quoted by JSONObject.quote and the value is JSON text, so both are valid
        // JavaScript literals. The guard skips the call when the page defines no onestopResult.
        String script = "window.onestopResult && window.onestopResult(" + JSONObject.quote(name) + "," + (value == null ? "null" : value.toString()) + ")";
        // Results can arrive from listener and background threads, and evaluateJavascript must run
        // on the UI thread.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    /** The page's one entry point: an action name and a JSON body; returns {"ok":…} or {"error":…}. */
    @JavascriptInterface public String call(String action, String body) {
        try {
            // A null or empty body is treated as an empty object, so opt* lookups get their
            // defaults.
            JSONObject request = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
            Object value = handle(action, request);
            return new JSONObject().put("ok", value == null ? JSONObject.NULL : value).toString();
        } catch (Exception error) {
            try { return new JSONObject().put("error", String.valueOf(error.getMessage())).toString(); }
            catch (Exception impossible) { return "{\"error\":\"\"}"; }
        }
    }

    /**
     * Required keys are read with get*, which throws JSONException when they are missing, and call
     * reports that as an error. Optional keys use opt* defaults.
     */
    Object handle(String action, JSONObject request) throws Exception {
        NetworkConnection network = NetworkConnection.shared(this);
        switch (action) {
            case "network.info": return network.info();
            case "network.preferences": network.preferences(request.optString("label"), request.getBoolean("mobileAway"), request.optBoolean("allowMobileData")); return network.info();
            case "network.rememberHome": network.rememberHomeWifi(); return network.info();
            case "network.forgetHome": network.forgetHomeWifi(); return network.info();
            case "network.refresh": network.refresh(); ServerDiscovery.shared(this).refresh(); return network.info();
            case "network.localAddress":
                // An empty address clears the local address; any other address is normalized
                // first, and configure then pushes it to all three routing components.
                secure.put("local-address", request.optString("address").isEmpty() ? "" : ServerPolicy.normalize(request.getString("address")));
                configure();
                return network.info();
            case "camera.status": return CameraConnection.status(this);
            case "camera.control":
                if ("disconnect".equals(request.optString("command"))) CameraConnection.disconnect(this);
                else CameraConnection.control(this, server, request);
                return CameraConnection.status(this);
            case "camera.open":
                // Actions that start an activity or a system dialog return null at once. Their
                // outcome reaches the page later through onActivityResult and result.
                startActivityForResult(new Intent(this, NativeCameraActivity.class).putExtra("serverAddress", server)
                        .putExtra("screenshots", ScreenCapturePolicy.allowed(this)).putExtra("lock", request.optBoolean("lock"))
                        .putExtra("requireUnlock", request.optBoolean("requireUnlock")), CAMERA);
                return null;
            case "captures.handle": return CaptureQueue.handle(this, server, request);
            case "captures.local": return CaptureQueue.local(this);
            case "library.list": return PhoneLibrary.list(this, request.optInt("offset"));
            case "library.find": return PhoneLibrary.find(this, request.getString("serverId"));
            case "library.serverId": return PhoneLibrary.serverId(this, PhoneLibrary.uri(request.getString("uri")));
            case "library.verifiedServerId": return PhoneLibrary.verifiedServerId(this, PhoneLibrary.uri(request.getString("uri")));
            case "metadata.read": return PhotoMetadata.read(this, request.getString("uri"));
            case "captureTrash.move": return CaptureTrash.move(this, request.getString("id"));
            case "captureTrash.list": return CaptureTrash.list(this);
            case "captureTrash.restore": return CaptureTrash.restore(this, request.getString("id"));
            case "contacts.permitted": return PhoneContacts.permitted(this);
            case "contacts.ask": requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS); return null;
            case "contacts.list": return PhoneContacts.list(this);
            case "contacts.photo": return PhoneContacts.photo(this, request.getString("id"));
            case "phoneTrash":
                // The selected URIs are kept in trashing so the TRASH result can confirm exactly
                // this batch.
                trashing = PhoneTrashBatch.selection(request.getJSONArray("ids"));
                startIntentSenderForResult(MediaStore.createTrashRequest(getContentResolver(), trashing, true).getIntentSender(), TRASH, null, 0, 0, 0);
                return null;
            case "video.capabilities": return VideoCapabilities.check(request);
            case "video.play": {
                Intent player = new Intent(this, VideoPlayerActivity.class).putExtra("screenshots", ScreenCapturePolicy.allowed(this));
                // Missing keys are passed as "" because optString defaults to it.
                for (String name : new String[]{"path", "fallbackPath", "source", "item", "title", "description", "subtitles"})
                    player.putExtra(name, request.optString(name));
                player.putExtra("position", request.optDouble("position", 0));
                startActivityForResult(player, VIDEO);
                return null;
            }
            case "trailer": startActivityForResult(new Intent(this, TrailerActivity.class).putExtra("key", request.getString("key")), TRAILER); return null;
            case "music.update": PlaybackSession.updateMusic(server, secure.get("cookie"), request.getString("vaultId"), request.getBoolean("active")); return true;
            case "music.heartbeat": PlaybackSession.musicHeartbeat(server, secure.get("cookie"), request.optString("source", "documents"), request.getString("vaultId")); return true;
            case "stories":
                // commit writes synchronously, so OrganizerAlerts.schedule, which reads "enabled"
                // from the same preferences, sees the new value.
                getSharedPreferences("story-alerts", MODE_PRIVATE).edit().putBoolean("enabled", request.getBoolean("enabled")).commit();
                StoryJob.schedule(this);
                return request.getBoolean("enabled") && StoryJob.permitted(this);
            case "organizer":
                getSharedPreferences("organizer-alerts", MODE_PRIVATE).edit().putBoolean("enabled", request.getBoolean("enabled")).commit();
                OrganizerAlerts.schedule(this);
                // The returned value is true only when alerts are on and StoryJob.permitted allows
                // notifications.
                return request.getBoolean("enabled") && StoryJob.permitted(this);
            case "notifications.ask": requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, CONTACTS + 1); return null;
            case "screenshots":
                // Stored in this activity's own preferences; the capture rule is then reapplied on
                // the UI thread.
                getPreferences(MODE_PRIVATE).edit().putBoolean("allowScreenshots", request.getBoolean("allowed")).commit();
                runOnUiThread(() -> ScreenCapturePolicy.apply(getWindow(), this, false));
                return ScreenCapturePolicy.allowed(this);
            // Reaches the page as {"error":"Unknown action"}.
            default: throw new Exception("Unknown action");
        }
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        try {
            // By default the page gets {"ok":true} or {"ok":false} from the result code.
            JSONObject extras = new JSONObject().put("ok", code == RESULT_OK);
            if (request == TRASH) {
                // A successful trash replaces the extras with PhoneTrashBatch.confirmed for the
                // kept batch. trashing is cleared whether or not the trash succeeded.
                if (code == RESULT_OK && trashing != null) extras = PhoneTrashBatch.confirmed(this, trashing);
                trashing = null;
            } else if (data != null && data.getExtras() != null) {
                Bundle values = data.getExtras();
                // For other requests, each returned extra is copied into the JSON through
                // JSONObject.wrap.
                for (Iterator<String> names = values.keySet().iterator(); names.hasNext();) {
                    String name = names.next();
                    extras.put(name, JSONObject.wrap(values.get(name)));
                }
            }
            // VIDEO, CAMERA and TRAILER map to their own names; TRASH and any other request code
            // are reported as "phoneTrash".
            result(request == VIDEO ? "video" : request == CAMERA ? "camera" : request == TRAILER ? "trailer" : "phoneTrash", extras);
        } catch (Exception error) { result("error", null); }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the contacts request is reported to the page; the notification request (code 6)
        // gets no result.
        if (request == CONTACTS) {
            try { result("contacts", new JSONObject().put("permitted", PhoneContacts.permitted(this))); } catch (Exception ignored) {}
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Returning to the app clears any earlier local failure, so the local path is tried again.
        LocalServerRoute.retryLocal();
        if (!server.isEmpty()) ServerDiscovery.shared(this).refresh();
    }

    @Override protected void onDestroy() {
        // The same Runnable added in onCreate is removed here; errors during teardown are ignored.
        try { NetworkConnection.shared(this).removeListener(networkChanged); } catch (Exception ignored) {}
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
