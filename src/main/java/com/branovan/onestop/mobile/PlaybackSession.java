/*
 * Posts a playback state (source, id and an active flag) to the server's /api/playback/session
 * endpoint with the caller's cookie. The short overloads set the timeout to 3 seconds for music
 * and 10 seconds otherwise, and musicHeartbeat passes an active update to
 * MusicStreamingPolicy.heartbeat. Any status other than 200 becomes an IOException, using the
 * server's error text when it can be read.
 */
package com.branovan.onestop.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Reports playback state to the server's playback session endpoint. */
final class PlaybackSession {
    static void musicHeartbeat(String server, String cookie, String source, String vaultId) throws Exception {
        MusicStreamingPolicy.heartbeat(() -> update(server, cookie, source, vaultId, true));
    }

    static void updateMusic(String server, String cookie, String vaultId, boolean active) throws Exception {
        // Music updates always report the source as "documents".
        update(server, cookie, "documents", vaultId, active, 3_000);
    }

    static void update(String server, String cookie, String source, String vaultId, boolean active) throws Exception {
        update(server, cookie, source, vaultId, active, 10_000);
    }

    static void update(String server, String cookie, String source, String vaultId, boolean active, int timeoutMillis) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/playback/session").openConnection();
        try {
            // Redirects are not followed, so a 3xx reply goes to the non-200 error path.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", server);
            connection.setRequestProperty("X-OneStop-Request", "1");
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("source", source).put("id", vaultId).put("active", active)
                    .toString().getBytes("UTF-8");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the exact UTF-8 byte count up front, so the request is
            // not chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String message = "Could not confirm playback with your server.";
                try (InputStream errorStream = connection.getErrorStream()) {
                    if (errorStream != null) {
                        // Read at most 8 KiB of the error body.
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024]; int bytes;
                        while (response.size() < 8192 && (bytes = errorStream.read(buffer, 0, Math.min(buffer.length, 8192 - response.size()))) != -1) response.write(buffer, 0, bytes);
                        // If the body is not JSON or has no "error" key, the generic message is
                        // kept.
                        try { message = new JSONObject(response.toString("UTF-8")).optString("error", message); } catch (Exception ignored) { }
                    }
                }
                throw new IOException(message);
            }
        } finally { connection.disconnect(); }
    }
}
