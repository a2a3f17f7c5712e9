/*
 * Draws SRT subtitles over a video view for a caption track the user picks from a dialog. The
 * track list comes from a JSON string. Picking a track downloads and parses the file on a
 * background thread, and the cue list is swapped in on the UI thread only if no newer pick or
 * close happened in the meantime. A 100 ms tick on the UI thread matches the player position
 * against the cues and shows or hides the overlay text, and close stops both the tick and the
 * download thread.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class VideoSubtitles {
    private static final class Cue {
        long start, end; String text;
        Cue(long start, long end, String text) { this.start = start; this.end = end; this.text = text; }
    }

    private final Activity activity;
    private final String server;
    private final VideoView video;
    private final TextView text;
    private final JSONArray tracks;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler();
    /**
     * The list is replaced as a whole, never changed in place, and is read and written only on the
     * UI thread.
     */
    private List<Cue> cues = Collections.emptyList();
    private int generation;
    private boolean closed;

    VideoSubtitles(Activity activity, FrameLayout root, VideoView video, String server, String captions) {
        this.activity = activity; this.server = server; this.video = video;
        // Unparseable captions JSON leaves an empty track list, so the dialog offers only Off.
        JSONArray parsed; try { parsed = new JSONArray(captions); } catch (Exception e) { parsed = new JSONArray(); }
        tracks = parsed;
        text = new TextView(activity);
        text.setTextColor(Color.WHITE); text.setBackgroundColor(0xBB000000);
        text.setTextSize(20); text.setGravity(Gravity.CENTER); text.setPadding(16, 8, 16, 8);
        text.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.setMargins(24, 0, 24, 90); root.addView(text, params);
        // Starts the 100 ms polling loop, which runs until close.
        ui.post(tick);
    }

    void choose() {
        String[] labels = new String[tracks.length() + 1]; labels[0] = "Off";
        for (int i = 0; i < tracks.length(); i++) labels[i + 1] = tracks.optJSONObject(i).optString("label", "Subtitles");
        new AlertDialog.Builder(activity).setTitle("Subtitles")
                .setItems(labels, (dialog, which) -> select(which - 1))
                .setNeutralButton("Create translations", (dialog, which) -> new AlertDialog.Builder(activity)
                        .setMessage("Return to this video's details and open Subtitles & transcript to create English, Spanish or French subtitles on your server. Reopen playback when ready.")
                        .setPositiveButton("OK", null).show())
                .show();
    }

    private void select(int index) {
        // Each pick takes a new token. A download still running for an older pick finds the token
        // changed and drops its result.
        final int token = ++generation;
        cues = Collections.emptyList(); text.setVisibility(View.GONE);
        if (index < 0) return;
        String path = tracks.optJSONObject(index).optString("path");
        // Only caption paths for en, es or fr followed by a 64-character lowercase hex query value
        // are fetched. Any other path leaves subtitles off without a message.
        if (!path.matches("/api/video/caption/(en|es|fr)\\.srt\\?ticket=[a-f0-9]{64}")) return;
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(server + path).openConnection();
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                if (connection.getResponseCode() != 200) throw new IOException();
                try (ByteArrayOutputStream out = new ByteArrayOutputStream(); InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the downloaded file at 2 MiB.
                        if (out.size() + read > 2_097_152) throw new IOException();
                        out.write(buffer, 0, read);
                    }
                    List<Cue> parsed = parse(out.toString("UTF-8"));
                    ui.post(() -> { if (!closed && generation == token) cues = parsed; });
                }
            } catch (Exception e) {
                ui.post(() -> {
                    if (!closed && generation == token) Toast.makeText(activity,
                            "Subtitles unavailable. Check the server connection and reopen playback.",
                            Toast.LENGTH_LONG).show();
                });
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    static long time(String value) {
        // Parses h:m:s,ms. For example, "00:01:02,500" splits into 00, 01, 02 and 500, giving (1 *
        // 60 + 2) * 1000 + 500 = 62500. Fewer than four parts or non-digit parts throw.
        String[] parts = value.trim().split("[:,.]");
        return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000
                + Long.parseLong(parts[3]);
    }

    private static List<Cue> parse(String srt) {
        List<Cue> result = new ArrayList<>();
        // Blocks are separated by one or more blank lines once carriage returns are removed.
        for (String block : srt.replace("\r", "").split("\n\n+")) {
            // A limit of 3 keeps the number line and the timing line apart and leaves all
            // remaining lines together as multi-line cue text.
            String[] lines = block.split("\n", 3); if (lines.length < 3) continue;
            String[] times = lines[1].split(" --> "); if (times.length != 2) continue;
            try {
                result.add(new Cue(time(times[0]), time(times[1]),
                        lines[2].replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")));
            } catch (Exception ignored) {}
        }
        return result;
    }

    private final Runnable tick = new Runnable() { @Override public void run() {
        if (closed) return;
        String current = ""; try {
            long position = video.getCurrentPosition();
            for (Cue cue : cues) {
                // The break relies on cues being ordered by start time. Overlapping cues active at
                // the position are joined by line breaks.
                if (cue.start > position) break;
                if (cue.end > position) current += (current.isEmpty() ? "" : "\n") + cue.text;
            }
        } catch (Exception ignored) {}
        // The text is updated only when it changes, which avoids a relayout on every tick.
        if (!text.getText().toString().equals(current)) text.setText(current);
        text.setVisibility(current.isEmpty() ? View.GONE : View.VISIBLE);
        ui.postDelayed(this, 100);
    }};

    void close() {
        closed = true; generation++; ui.removeCallbacksAndMessages(null);
        io.shutdownNow(); cues = Collections.emptyList();
    }
}
