/*
 * Shows a swipeable strip of chapter thumbnails above the player and keeps its chapter list up to
 * date from the server. A single background worker fetches the chapter JSON and the thumbnails
 * through one size-capped HTTP helper. Results come back on the UI thread, which holds the
 * chapters, the selection and the description. Each render, hide and close bumps a generation
 * counter, so late thumbnail work can tell it is stale, and the closed flag stops new and running
 * downloads. Callers use show to open the strip at a playback position, move and activate to
 * navigate and seek, and close when done.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoChapters {
    /**
     * Callback that receives the chosen chapter's start in milliseconds.
     */
    interface Select { void seek(int ms); }

    private final Activity activity;
    private final LinearLayout panel;
    private final TextView heading;
    private final LinearLayout row;
    private final Handler handler = new Handler();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * With no sizeOf override the cache counts entries, so it holds up to 12 decoded thumbnails
     * keyed by chapter index.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<>(12);
    private final String server, cookie, base;
    private JSONArray chapters = new JSONArray();
    private String description;
    private boolean visible, busy;
    private int selected;
    /**
     * These two fields are volatile because the worker thread reads them while the UI thread
     * writes them.
     */
    private volatile boolean closed;
    private volatile int generation;
    private final Select select;

    VideoChapters(Activity activity, LinearLayout parent, String server, String cookie,
                  String source, String id, String description, Select select) {
        this.activity = activity; this.server = server; this.cookie = cookie;
        // Every request path, for the chapter list and for thumbnails, is built under this prefix
        // and appended to server.
        this.base = "/api/video/" + source + "/" + id + "/chapters";
        this.select = select; this.description = description == null ? "" : description;
        panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        // The panel is inserted at index 0 so it sits above the parent's other children, and it
        // stays hidden until show.
        panel.setVisibility(View.GONE); parent.addView(panel, 0);
        heading = new TextView(activity); heading.setTextColor(Color.WHITE); heading.setTextSize(14);
        panel.addView(heading);
        row = new LinearLayout(activity) {
            private float downX, downY;
            // A horizontal drag is longer than 24 dp and wider than it is tall.
            private boolean horizontalDrag(MotionEvent e) {
                return Math.abs(e.getX() - downX) > dp(24)
                        && Math.abs(e.getX() - downX) > Math.abs(e.getY() - downY);
            }
            // The row takes the gesture from the cells only for a horizontal drag, so taps still
            // reach the cell click listeners.
            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); }
                return e.getActionMasked() == MotionEvent.ACTION_MOVE && horizontalDrag(e);
            }
            @Override public boolean onTouchEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A horizontal drag that ends left of where it went down moves to the next
                    // chapter, and one that ends right of it moves to the previous chapter; a tap
                    // on an empty slot or margin moves nothing.
                    if (horizontalDrag(e)) move(e.getX() < downX ? 1 : -1);
                    performClick();
                }
                return true;
            }
        };
        // Chapters load once at construction, and repeated polling starts only after show.
        row.setGravity(Gravity.CENTER); panel.addView(row); refresh();
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private byte[] get(String path, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            // Redirects are not followed, so any non-200 answer, a redirect included, fails the
            // request.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
            connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Abort once closed or when the response exceeds the size limit
                    if (closed || out.size() + read > limit) throw new IOException();
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Fetches the list at most once at a time, guarded by busy, and while the strip is visible
     * polls again every 10 seconds. A failed or malformed response keeps the previous chapters.
     */
    private void refresh() {
        if (closed || busy) return;
        busy = true;
        worker.execute(() -> {
            JSONArray loaded = null; String summary = null;
            try {
                JSONObject json = new JSONObject(new String(get(base, 1_048_576), "UTF-8"));
                loaded = json.optJSONArray("chapters"); summary = json.optString("description");
            } catch (Exception ignored) {}
            JSONArray value = loaded; String text = summary;
            activity.runOnUiThread(() -> {
                // Busy is cleared before the closed check, so the flag never stays set.
                busy = false;
                if (closed) return;
                if (value != null) {
                    // Thumbnails are cached by index, so a changed list drops them.
                    if (!value.toString().equals(chapters.toString())) cache.evictAll();
                    chapters = value;
                    if (text != null && !text.isEmpty()) description = text;
                    // Keeps the selection in range when the list shrinks. With an empty list, min
                    // gives -1 and max lifts it back to 0.
                    selected = Math.max(0, Math.min(selected, chapters.length() - 1));
                    if (visible) render();
                }
                if (visible) handler.postDelayed(this::refresh, 10_000);
            });
        });
    }

    String description() { return description.isEmpty() ? "No synopsis is available for this video." : description; }
    boolean isVisible() { return visible; }

    void show(int position) {
        visible = true; selected = 0;
        // Picks the last chapter whose start is at or before the position. With starts of 0, 60000
        // and 120000 ms and a position of 90000, it selects index 1.
        for (int i = 0; i < chapters.length(); i++) if (start(i) <= position) selected = i;
        // Any pending poll is dropped before refresh, so only one repeating refresh chain runs.
        panel.setVisibility(View.VISIBLE); render(); handler.removeCallbacksAndMessages(null); refresh();
    }

    void resize() { if (visible) render(); }

    void hide() {
        // Bumping generation makes queued thumbnail tasks from the last render skip their
        // download.
        visible = false; generation++; panel.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Clamps the selection to the list. For an empty list the result is 0, and render then shows
     * only the heading.
     */
    void move(int delta) { selected = Math.max(0, Math.min(chapters.length() - 1, selected + delta)); render(); }
    void activate() { if (chapters.length() > 0) select.seek(start(selected)); }

    private int start(int index) {
        JSONObject chapter = chapters.optJSONObject(index);
        // Converts the chapter's start from seconds to milliseconds, clamped to between 0 and
        // 604,800,000 ms. A start of 12.5 gives 12500, and a missing or non-object entry gives 0.
        return chapter == null ? 0 : (int) Math.min(604_800_000.0, Math.max(0, chapter.optDouble("start", 0) * 1000));
    }

    private void render() {
        if (closed || !visible) return;
        // Each render takes a new token, so thumbnails requested by an earlier render no longer
        // write into the rebuilt cells.
        int token = ++generation; row.removeAllViews();
        heading.setText(chapters.length() == 0 ? "No chapters available yet" : "Chapters · Swipe to browse");
        if (chapters.length() == 0) return;
        int window = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
        // Centres the selection in a window of 5 cells in landscape or 3 otherwise. With selected
        // 0 and a window of 3, the indexes are -1, 0 and 1.
        for (int position = -window / 2; position <= window / 2; position++) {
            int index = selected + position;
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL); cell.setPadding(dp(2), dp(2), dp(2), dp(2));
            cell.setBackgroundColor(index == selected ? 0xFF1976FF : 0x88121D30);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cellParams.setMargins(dp(3), dp(4), dp(3), dp(8));
            row.addView(cell, cellParams);
            // Out-of-range cells stay in the row as invisible, weighted placeholders, so the
            // selected cell keeps the middle slot.
            if (index < 0 || index >= chapters.length()) {
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(window == 5 ? 68 : 60)));
            TextView label = new TextView(activity);
            int seconds = start(index) / 1000;
            // Formats the start as hours, minutes and seconds, so 3725 seconds shows as 1:02:05.
            String time = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
            label.setText(time); label.setTextColor(Color.WHITE); label.setGravity(Gravity.CENTER); label.setTextSize(12);
            cell.addView(label);
            cell.setContentDescription("Play chapter at " + time); cell.setFocusable(true);
            // A tap selects the chapter, redraws the strip and seeks, all at once.
            cell.setOnClickListener(v -> { selected = index; render(); activate(); });
            Bitmap cached = cache.get(index);
            if (cached != null) image.setImageBitmap(cached);
            else {
                // A play icon fills the cell until a cached or downloaded thumbnail replaces it.
                image.setImageResource(android.R.drawable.ic_media_play);
                String path = base + "/" + index + "/thumbnail";
                JSONObject chapter = chapters.optJSONObject(index);
                // Only fetch thumbnails the server advertises at the expected path
                if (chapter == null || !path.equals(chapter.optString("thumbnail"))) continue;
                worker.execute(() -> {
                    // The worker checks again because the strip may have been re-rendered, hidden
                    // or closed while the task waited in the queue.
                    if (closed || token != generation) return;
                    Bitmap decoded = null;
                    try {
                        byte[] data = get(path, 96 * 1024);
                        // Reads only the image size first, so an image outside 1 to 320 by 1 to
                        // 180 pixels is rejected without decoding its pixels. Downloads are also
                        // capped at 96 KiB.
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                        if (bounds.outWidth > 0 && bounds.outWidth <= 320 && bounds.outHeight > 0 && bounds.outHeight <= 180)
                            decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } catch (Exception ignored) {}
                    Bitmap result = decoded;
                    activity.runOnUiThread(() -> {
                        if (closed || result == null) return;
                        // The bitmap is cached even when stale, so a later render of the same
                        // index shows it without a new download.
                        cache.put(index, result);
                        if (token == generation) image.setImageBitmap(result);
                    });
                });
            }
        }
    }

    void close() {
        closed = true; generation++; handler.removeCallbacksAndMessages(null);
        // Interrupts the worker and frees the cached bitmaps. Because closed is never reset, every
        // later refresh and render returns early.
        worker.shutdownNow(); cache.evictAll();
    }
}
