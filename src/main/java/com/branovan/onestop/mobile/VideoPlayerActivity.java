/*
 * Full-screen video player that reads the server address and session cookie from SecureStore,
 * checks the intent's stream path, source and item against fixed patterns, and streams the result
 * through a VideoView under fading overlay controls. Touch, transport buttons, and D-pad or media
 * keys drive play and pause, hold-to-scan seeking and a chapter list. A one-second tick moves the
 * seek bar and, on every fifteenth qualifying tick, reports stream state, posts playback metrics
 * and saves the watch position. Network writes go through one single-thread executor, so they run
 * in submission order and off the UI thread. Lifecycle callbacks pause and resume playback and
 * keep a MediaSession and picture-in-picture parameters current. done() returns position, duration
 * and watched state to the caller.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.window.OnBackInvokedDispatcher;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VideoPlayerActivity extends Activity {
    private VideoView video;
    private TextView status;
    private TextView time;
    private SeekBar seek;
    private ImageButton play;
    private LinearLayout top;
    private LinearLayout bottom;
    private MediaPlayer player;
    private VideoChapters chapters;
    private VideoSubtitles subtitles;
    private String server;
    private String cookie;
    private String path;

    /**
     * Empty means no compatible-stream retry. onCreate fills it only when the intent value matches
     * the compatible stream pattern.
     */
    private String fallbackPath = "";
    /**
     * Set on the first fallback switch and never cleared, so the error listener swaps to
     * fallbackPath at most once per activity instance.
     */
    private boolean triedCompatible = false;
    private String source;
    private String item;
    /**
     * Playback position in milliseconds. It goes into saved instance state as is and is sent to
     * the server and caller as seconds.
     */
    private int position;
    /**
     * Milliseconds reported by the prepared player. It stays 0 until the first prepare, and save()
     * does nothing while it is 0.
     */
    private int duration;
    private boolean prepared;
    private boolean dragging;
    private boolean controlsVisible = true;
    private boolean foreground;
    /**
     * Whether playback should start on prepare or onStart. It begins true so the first prepare
     * plays automatically; pausing clears it and onStop records the live state.
     */
    private boolean resume = true;
    /**
     * Counts ticks where the position was refreshed; every fifteenth one triggers the stream
     * update, metrics report and save.
     */
    private int ticks;
    private FrameLayout root;
    private AccessibilityManager accessibility;
    private final Handler handler = new Handler();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Bumped by each open(); an asynchronous open applies its URI only if no later open has run
     * since.
     */
    private int openGeneration;
    private ServerDiscovery discovery;
    /**
     * Set by the completion listener. Play then restarts from 0, and every user seek clears it.
     */
    private boolean completed;
    /**
     * -1 for rewind, 1 for fast forward, 0 when no scan is running; most control logic treats
     * non-zero as "scanning".
     */
    private int scanDirection;
    /**
     * Preview position in milliseconds shown on the seek bar during a scan, committed by
     * endScan(true).
     */
    private int scanTarget;
    private long scanStarted;
    /**
     * Whether the video was playing when the scan began, so endScan can restart it.
     */
    private boolean scanResume;
    /**
     * True while the speed or information dialog is open. It blocks auto-hiding and leaves key
     * events to default handling.
     */
    private boolean dialogOpen;
    /**
     * Set by done(). It makes pipPlaying() false and stops MediaSession callbacks from toggling
     * playback while the activity closes.
     */
    private boolean leavingPlayer;
    private MediaSession pipSession;
    private float speed = 1f;
    private final String metricsSession = UUID.randomUUID().toString();
    private final long metricsStarted = SystemClock.elapsedRealtime();
    private long bufferStarted = 0;
    private long bufferMs = 0;
    /**
     * -1 until the first video frame renders, then milliseconds since the activity started.
     */
    private long startupMs = -1;
    private int bufferEvents = 0;
    private int seekCount = 0;

    /**
     * Closes an open buffering interval; bufferStarted of 0 means none is open. Example: buffering
     * began at 10000 ms uptime and this runs at 12500, so bufferMs grows by 2500.
     */
    private void endBuffer() {
        if (bufferStarted > 0) {
            bufferMs += SystemClock.elapsedRealtime() - bufferStarted;
            bufferStarted = 0;
        }
    }

    /**
     * Counts a seek only when the player is prepared and the target differs from the current
     * position, so releasing the bar where it already sits is not counted. The seek itself always
     * happens.
     */
    private void seekFromUser(int value) {
        if (prepared && value != video.getCurrentPosition()) {
            seekCount++;
        }
        video.seekTo(value);
    }

    /**
     * Builds the metrics JSON on the calling thread, then posts it from the writes executor. Any
     * JSON failure is swallowed and whatever body was built so far is still sent.
     */
    private void reportPlayback() {
        JSONObject body = new JSONObject();
        try {
            // Collects why a metric is absent: "waiting" before the value can exist,
            // "not-supported" when the player does not report it.
            JSONObject status = new JSONObject().put("throughputBps", "not-supported");
            // bufferingMs adds any interval still open, so a stall in progress is counted.
            // "playing" also counts buffering as playing.
            body.put("session", metricsSession).put("client", "android")
                    .put("elapsedMs", SystemClock.elapsedRealtime() - metricsStarted)
                    .put("bufferingMs", bufferMs + (bufferStarted > 0
                            ? SystemClock.elapsedRealtime() - bufferStarted : 0))
                    .put("bufferEvents", bufferEvents).put("seekCount", seekCount)
                    .put("playing", foreground && prepared
                            && (video.isPlaying() || bufferStarted > 0));
            if (startupMs >= 0) body.put("startupMs", startupMs);
            else status.put("startupMs", "waiting");
            // getMetrics can throw IllegalStateException in some player states; that is treated
            // the same as having no metrics.
            PersistableBundle metrics = null;
            try {
                if (player != null) metrics = player.getMetrics();
            } catch (IllegalStateException ignored) {
            }
            // The frame counts are sent only when the key exists and is non-negative; otherwise
            // status explains the gap.
            if (metrics != null && metrics.containsKey("android.media.mediaplayer.dropped")
                    && metrics.getInt("android.media.mediaplayer.dropped") >= 0) {
                body.put("droppedFrames", metrics.getInt("android.media.mediaplayer.dropped"));
            } else status.put("droppedFrames", player == null ? "waiting" : "not-supported");
            if (metrics != null && metrics.containsKey("android.media.mediaplayer.frames")
                    && metrics.getInt("android.media.mediaplayer.frames") >= 0) {
                body.put("totalFrames", metrics.getInt("android.media.mediaplayer.frames"));
            } else status.put("totalFrames", player == null ? "waiting" : "not-supported");
            body.put("metricStatus", status);
        } catch (Exception ignored) {
        }
        // onDestroy shuts the executor down, and execute on a shut-down executor would throw, so
        // late calls skip the report.
        if (writes.isShutdown()) return;
        writes.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Redirects are not followed. The session cookie, matching Origin and custom
                // header go with the POST.
                connection = (HttpURLConnection) new URL(server + "/api/video/metrics").openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Origin", server);
                connection.setRequestProperty("X-OneStop-Request", "1");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
                // Waiting for the response code makes the request complete before disconnect; the
                // code itself is ignored.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Posted by showControls after 4 seconds of playback with nothing else needing the controls.
     */
    private final Runnable hide = () -> hideControls();
    /**
     * Repeats every 200 ms while a scan is held, growing the step with hold time: 4000 ms under 3
     * s, 12000 ms from 3 s, 24000 ms past 6 s. Example: holding fast forward for 4 s with target
     * 60000 moves it to 72000 on the next run, clamped to 0..duration.
     */
    private final Runnable scan = new Runnable() {
        @Override public void run() {
            if (scanDirection == 0) return;
            long elapsed = SystemClock.uptimeMillis() - scanStarted;
            int step = elapsed > 6000 ? 24000 : elapsed > 3000 ? 12000 : 4000;
            scanTarget = Math.max(0, Math.min(duration,
                    scanTarget + scanDirection * step));
            previewScan();
            handler.postDelayed(this, 200);
        }
    };
    /**
     * Runs once a second while in the foreground. Leaving the foreground stops reposting, and
     * onStart posts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            screenAwake();
            if (prepared && !dragging && scanDirection == 0) {
                position = video.getCurrentPosition();
                seek.setProgress(position);
                time.setText(clock(position) + " / " + clock(duration));
                // Roughly every 15 seconds of refreshed playback: reports stream state and
                // metrics, and saves the position only while actually playing.
                if (++ticks % 15 == 0) { updateStream(video.isPlaying()); reportPlayback(); if (video.isPlaying()) save(); }
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Lets only one watch-position PUT be in flight. A save requested meanwhile is dropped, not
     * queued.
     */
    private final AtomicBoolean saving = new AtomicBoolean();

    /**
     * Converts density-independent pixels to pixels, rounded; for example 12 at density 2.75 gives
     * 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Formats milliseconds as minutes and seconds without an hours field: 3725000 ms gives
     * "62:05".
     */
    private String clock(int value) { int seconds = value / 1000; return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60); }

    /**
     * The label is both the accessibility text and the key PlaybackIcon uses to choose its shape,
     * so labels must match the strings checked in PlaybackIcon.draw.
     */
    private void icon(ImageButton button, String label) {
        button.setContentDescription(label); button.setTooltipText(label);
        button.setImageDrawable(new PlaybackIcon(label));
    }

    /**
     * Adds a 52 dp button with weight 1, so buttons in a row share its width equally. Each click
     * also calls showControls, which restarts the auto-hide timer.
     */
    private ImageButton button(LinearLayout parent, String label, Runnable action) {
        ImageButton button = new ImageButton(this); icon(button, label); button.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable mask = new GradientDrawable(); mask.setColor(Color.TRANSPARENT); mask.setCornerRadius(dp(26));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), mask, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
        params.setMargins(dp(4), 0, dp(4), 0); parent.addView(button, params);
        button.setOnClickListener(v -> { action.run(); showControls(); }); return button;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        // Screenshots stay blocked unless the caller explicitly allows them.
        if (!getIntent().getBooleanExtra("screenshots", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Any failure here, such as a store error or a rejected intent value, finishes the
        // activity before the UI exists. The return keeps the rest of onCreate from using unset
        // fields.
        SecureStore store; try { store = new SecureStore(this); server = ServerPolicy.normalize(store.get("server")); cookie = store.get("cookie");
            LocalServerRoute.configure(server, store.get("local-address")); discovery = ServerDiscovery.shared(this); discovery.configure(server, store.get("local-address"));
            // The fallback must be the compatible stream with a 64-hex-digit ticket; anything else
            // is blanked, which disables the error-time switch.
            path = getIntent().getStringExtra("path"); fallbackPath = getIntent().getStringExtra("fallbackPath"); if (fallbackPath == null || !fallbackPath.matches("/api/video/stream\\?ticket=[a-f0-9]{64}&compatible=1")) fallbackPath = "";
            source = getIntent().getStringExtra("source"); item = getIntent().getStringExtra("item");
            // Accepts a direct stream, an HLS master under a 36-character id, or an on-demand
            // master under a 64-hex id, each with a 64-hex ticket. A null source or item throws
            // here too and lands in the same catch.
            if (path == null || !path.matches("/api/video/(stream|(?:hls/[a-f0-9-]{36}|demand/[a-f0-9]{64})/master\\.m3u8)\\?ticket=[a-f0-9]{64}")
                    || !source.matches("documents|media") || !item.matches("[a-f0-9-]{36}")) throw new Exception();
        } catch (Exception ignored) { finish(); return; }
        // Saved instance state wins over the intent. The intent gives seconds as a double, so 12.5
        // becomes 12500 ms.
        position = saved != null ? saved.getInt("position") : (int) (getIntent().getDoubleExtra("position", 0) * 1000);
        // API 30 to 34 switch to edge-to-edge drawing; below 30 the older layout flags do it; API
        // 35 and above get no call here.
        if (Build.VERSION.SDK_INT >= 30 && Build.VERSION.SDK_INT < 35) getWindow().setDecorFitsSystemWindows(false);
        else if (Build.VERSION.SDK_INT < 30) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        accessibility = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        video = new VideoView(this); root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Any layout change refreshes the PiP source rectangle hint from the video's new bounds.
        video.addOnLayoutChangeListener((view, left, topEdge, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> updatePip());
        // Acts only on finger release: hides the controls when they are showing over playing
        // video, otherwise shows them. Returning true consumes every event, so performClick is the
        // only click these views get.
        View.OnTouchListener touch = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (controlsVisible && prepared && video.isPlaying()) hideControls(); else showControls(); view.performClick();
            }
            return true;
        };
        root.setOnTouchListener(touch); video.setOnTouchListener(touch);
        top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(12), dp(10), dp(12), dp(24));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xDD000000, 0}));
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        button(top, "Library", this::done);
        TextView heading = new TextView(this); heading.setText(getIntent().getStringExtra("title")); heading.setTextColor(Color.WHITE); heading.setTextSize(16); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END); heading.setPadding(dp(12), 0, 0, 0); top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(dp(12), dp(24), dp(12), dp(12));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0xEE000000}));
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Pads the top and bottom bars by the system bar and cutout insets so the buttons stay
        // clear of them, and returns the insets unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                // Reserve room for the system bars and the cutout even while the bars are hidden.
                Insets inset = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = inset.left; top = inset.top; right = inset.right; bottom = inset.bottom;
            } else {
                // Before API 30, only the visible system window insets are available.
                left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
            }
            this.top.setPadding(dp(12) + left, top + dp(8), dp(12) + right, dp(24));
            this.bottom.setPadding(left + dp(12), dp(24), right + dp(12), bottom + dp(10));
            return insets;
        });
        // Asks for an inset pass right away so the padding is correct before the first user
        // interaction.
        root.requestApplyInsets();
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setGravity(Gravity.CENTER); bottom.addView(status);
        LinearLayout progress = new LinearLayout(this); progress.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(progress);
        seek = new SeekBar(this); seek.setContentDescription("Playback position"); seek.setProgressTintList(ColorStateList.valueOf(0xFF147BFF));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF)); progress.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        time = new TextView(this); time.setTextColor(Color.WHITE); time.setTextSize(12); time.setPadding(dp(8), 0, 0, 0); progress.addView(time);
        // Seeks made by dragging the bar go through seekFromUser like the other user seeks.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the time label previews the target; the real seek waits for
            // release.
            @Override public void onProgressChanged(SeekBar value, int progress, boolean fromUser) { if (fromUser) time.setText(clock(progress) + " / " + clock(duration)); }
            @Override public void onStartTrackingTouch(SeekBar value) { dragging = true; showControls(); }
            @Override public void onStopTrackingTouch(SeekBar value) {
                // Clearing completed keeps a later Play from jumping back to 0 after the user
                // dragged away from the end.
                if (prepared) { position = value.getProgress(); completed = false; seekFromUser(position); }
                dragging = false; showControls();
            }
        });
        // A chapter pick seeks only once prepared; before that the selection is ignored and the
        // list stays open.
        chapters = new VideoChapters(this, bottom, server, cookie, source, item, getIntent().getStringExtra("description"), value -> {
            if (prepared) { completed = false; seekFromUser(value); position = value; chapters.hide(); showControls(); }
        });
        subtitles = new VideoSubtitles(this, root, video, server, getIntent().getStringExtra("subtitles"));
        button(top, "Subtitles", () -> subtitles.choose());
        // The PiP button is added only when the device reports the picture-in-picture feature.
        if (pipSupported()) button(top, "Picture in picture", this::enterPip);
        pipSession = new MediaSession(this, "OneStop Video");
        // System PiP controls call these. Each toggles only when the current state differs, and
        // only while in the foreground and not leaving, so a repeated Play or Pause does nothing.
        pipSession.setCallback(new MediaSession.Callback() {
            @Override public void onPause() { if (foreground && !leavingPlayer && prepared && video.isPlaying()) togglePlayback(); }
            @Override public void onPlay() { if (foreground && !leavingPlayer && prepared && !video.isPlaying()) togglePlayback(); }
        });
        pipSession.setActive(true);
        // Before prepare there is no live position, so the list is opened at the stored start
        // position.
        button(top, "Chapters", () -> { if (chapters.isVisible()) chapters.hide(); else chapters.show(prepared ? video.getCurrentPosition() : position); });
        button(top, "Playback speed", () -> {
            dialogOpen = true;
            AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle("Playback speed")
                    .setItems(new String[]{"0.75×", "1×", "1.25×", "1.5×", "2×"}, (dialogView, choice) -> {
                        try {
                            // The choice index maps onto this array in the same order as the
                            // labels.
                            float[] values = {0.75f, 1f, 1.25f, 1.5f, 2f}; speed = values[choice];
                            // Before the first prepare there is no MediaPlayer, so only the speed
                            // field changes, and prepare applies it. The pause afterwards keeps a
                            // paused video paused after the change.
                            if (player != null) { boolean wasPlaying = video.isPlaying(); player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed)); if (!wasPlaying) video.pause(); }
                        } catch (Exception ignored) { status.setText("This device cannot change playback speed."); }
                    }).create();
            // Dismissing by any route clears dialogOpen and brings the controls back with a fresh
            // hide timer.
            dialog.setOnDismissListener(value -> { dialogOpen = false; showControls(); }); dialog.show();
        });
        LinearLayout transport = new LinearLayout(this); bottom.addView(transport);
        // Touch presses go through hold(), whose listener consumes them. This click action serves
        // other click sources and jumps 10 seconds back at once.
        hold(button(transport, "Rewind", () -> { beginScan(-1); endScan(true); }), -1);
        play = button(transport, "Play", this::togglePlayback);
        // Same as Rewind, forward: a direct click jumps 10 seconds ahead.
        hold(button(transport, "Fast forward", () -> { beginScan(1); endScan(true); }), 1);
        button(transport, "Information", () -> {
            dialogOpen = true;
            AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getIntent().getStringExtra("title")).setMessage(chapters.description())
                    .setPositiveButton("Close", null).create();
            dialog.setOnDismissListener(value -> { dialogOpen = false; showControls(); }); dialog.show();
        });
        // The first rendered frame fixes startupMs. A buffering start opens an interval only if
        // none is open and counts one event; buffering end closes it. Returning false leaves
        // default handling in place.
        video.setOnInfoListener((media, kind, value) -> { if (kind == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && startupMs < 0) startupMs = SystemClock.elapsedRealtime() - metricsStarted; if (kind == MediaPlayer.MEDIA_INFO_BUFFERING_START && bufferStarted == 0) { bufferStarted = SystemClock.elapsedRealtime(); bufferEvents++; } else if (kind == MediaPlayer.MEDIA_INFO_BUFFERING_END) endBuffer(); return false; });
        // Stores the player for metrics, speed and PiP, restores the position and the chosen speed
        // (which starts playback, so it pauses again unless it may play), and starts, telling the
        // server that the stream opens, only if resume is set and the activity is in the foreground.
        video.setOnPreparedListener(media -> { player = media; prepared = true; duration = video.getDuration(); seek.setMax(duration); video.seekTo(position); status.setText(""); if (speed != 1f) try { media.setPlaybackParams(media.getPlaybackParams().setSpeed(speed)); if (!resume || !foreground) video.pause(); } catch (Exception ignored) {} if (resume && foreground) { video.start(); updateStream(true); } icon(play, resume ? "Pause" : "Play"); showControls(); });
        // Sets position to duration and saves with watched true; the play button turns into
        // Replay.
        video.setOnCompletionListener(media -> { updateStream(false); completed = true; position = duration; icon(play, "Replay"); showControls(); save(); });
        // The first error with a fallback available reloads the compatible stream at the furthest
        // position reached. Later errors show a Retry state, which togglePlayback answers with
        // open().
        video.setOnErrorListener((media, kind, value) -> {
            prepared = false;
            if (!triedCompatible && !fallbackPath.isEmpty()) {
                triedCompatible = true; position = Math.max(position, video.getCurrentPosition());
                path = fallbackPath; video.setVideoURI(Uri.parse(server + path));
                status.setText("Switching to compatible playback…"); return true;
            }
            status.setText("Playback interrupted. Check your connection, then tap Retry."); icon(play, "Retry"); showControls(); return true;
        });
        // The tick starts alongside the first open so the seek bar tracks playback once prepared.
        open(); handler.post(tick);
    }

    /**
     * On API 30 and above, hidden bars can be revealed briefly by a swipe; older versions use
     * sticky immersive flags for the same effect.
     */
    private void bars(boolean visible) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); if (visible) controller.show(WindowInsets.Type.systemBars()); else controller.hide(WindowInsets.Type.systemBars()); }
        } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | (visible ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    /**
     * The screen stays on only while video is playing full screen in the foreground; every other
     * state clears the flag.
     */
    private void screenAwake() {
        if (foreground && !isInPictureInPictureMode() && prepared && video.isPlaying()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * In PiP the overlay is forced gone. Otherwise it fades in and the 4-second auto-hide is
     * scheduled only if playback is running and no dialog, scan or chapter list needs the
     * controls.
     */
    private void showControls() {
        updatePip();
        // top is null when onCreate returned early, so the view work is skipped.
        if (isInPictureInPictureMode()) { if (top != null) { top.setVisibility(View.GONE); bottom.setVisibility(View.GONE); } return; }
        screenAwake(); if (top == null) return; controlsVisible = true; handler.removeCallbacks(hide);
        for (View view : new View[]{top, bottom}) {
            view.animate().cancel(); view.setVisibility(View.VISIBLE); view.animate().alpha(1).setDuration(180).start();
        }
        bars(true);
        if (prepared && video.isPlaying() && !dialogOpen && scanDirection == 0 && !chapters.isVisible()) handler.postDelayed(hide, 4000);
    }

    /**
     * Refuses to hide while paused, dragging, scanning, a dialog is open or touch exploration is
     * on, so the controls stay reachable in each of those states.
     */
    private void hideControls() {
        if (!prepared || !video.isPlaying() || dragging || scanDirection != 0 || dialogOpen || accessibility != null && accessibility.isTouchExplorationEnabled()) return;
        controlsVisible = false; chapters.hide();
        for (View view : new View[]{top, bottom}) {
            // The end action re-checks controlsVisible because showControls may have run during
            // the fade; then the bars stay visible.
            view.animate().alpha(0).setDuration(250).withEndAction(() -> { if (!controlsVisible) view.setVisibility(View.INVISIBLE); }).start();
        }
        bars(false);
    }

    /**
     * Losing focus drops a running scan without seeking. Regaining it reapplies the bar state the
     * controls last had.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) endScan(false);
        if (focused && root != null) { if (controlsVisible) showControls(); else bars(false); }
    }

    /**
     * Unprepared means still opening or failed, so Play or Retry reopens. After completion,
     * playback restarts from 0.
     */
    private void togglePlayback() {
        endScan(true);
        if (!prepared) { open(); return; }
        if (video.isPlaying()) { video.pause(); resume = false; updateStream(false); icon(play, "Play"); }
        else { if (completed) { completed = false; seekFromUser(0); } video.start(); resume = true; updateStream(true); icon(play, "Pause"); }
        showControls();
    }

    /**
     * Press starts a scan, release commits it, and a cancelled gesture drops it without seeking.
     */
    private void hold(ImageButton target, int direction) {
        target.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: beginScan(direction); return true;
                case MotionEvent.ACTION_UP: endScan(true); return true;
                case MotionEvent.ACTION_CANCEL: endScan(false); return true;
            }
            return true;
        });
    }

    /**
     * Ignored before prepare or while a scan runs, which also absorbs key repeats. Example: rewind
     * at 30000 ms previews 20000 at once; the repeating steps begin after 500 ms.
     */
    private void beginScan(int direction) {
        if (!prepared || scanDirection != 0) return;
        scanDirection = direction; scanResume = video.isPlaying(); video.pause();
        scanStarted = SystemClock.uptimeMillis();
        scanTarget = Math.max(0, Math.min(duration, video.getCurrentPosition() + direction * 10000));
        showControls(); previewScan(); handler.postDelayed(scan, 500);
    }

    private void previewScan() { seek.setProgress(scanTarget); time.setText(clock(scanTarget) + " / " + clock(duration)); }

    /**
     * Without commit the player stays where it paused. Playback resumes only if it was playing
     * before and the activity is in the foreground.
     */
    private void endScan(boolean commit) {
        if (scanDirection == 0) return;
        scanDirection = 0; handler.removeCallbacks(scan);
        if (commit && prepared) { position = scanTarget; completed = false; seekFromUser(position); }
        if (prepared && scanResume && foreground) video.start(); showControls();
    }

    /**
     * With a dialog open, or before the chapters list exists, keys get default handling. Left and
     * right move the chapter selection when the list is visible, otherwise press scans and release
     * commits. Center and play-pause act on the first press only. Up opens chapters when the
     * controls show, and down hides them.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (dialogOpen || chapters == null) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode(); boolean press = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean seek = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (seek || code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND ? -1 : 1;
            if (chapters != null && chapters.isVisible() && seek) { if (press) chapters.move(direction); }
            else if (press) beginScan(direction);
            else endScan(true);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (press && event.getRepeatCount() == 0) { if (chapters.isVisible() && code == KeyEvent.KEYCODE_DPAD_CENTER) chapters.activate(); else togglePlayback(); }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (press && event.getRepeatCount() == 0) { if (code == KeyEvent.KEYCODE_DPAD_UP && controlsVisible) chapters.show(prepared ? video.getCurrentPosition() : position); else chapters.hide(); showControls(); }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs in order with the other writes. A failed opening update pauses playback and shows the
     * server's message, unless the activity has left the foreground.
     */
    private void updateStream(boolean opening) {
        writes.execute(() -> {
            try { PlaybackSession.update(server, cookie, source, item, opening); }
            catch (Exception error) { if (opening) runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && foreground) { video.pause(); resume = false; status.setText(error.getMessage()); showControls(); } }); }
        });
    }

    /**
     * Waits for the first server discovery off the UI thread, then sets the URI on the UI thread
     * only if this is still the latest open and the activity is alive.
     */
    private void open() {
        prepared = false; status.setText("Opening video…"); int generation = ++openGeneration;
        CompletableFuture.runAsync(() -> { if (discovery != null) discovery.awaitInitial(); })
                .thenRun(() -> runOnUiThread(() -> {
                    if (generation == openGeneration && !isFinishing() && !isDestroyed())
                        video.setVideoURI(Uri.parse(server + path));
                }));
    }

    /**
     * Copies position, duration and completed now because the worker reads them later. Values are
     * sent in seconds: 95500 ms becomes 95.5.
     */
    private void save() {
        if (duration <= 0 || !saving.compareAndSet(false, true)) return;
        int position = this.position;
        int duration = this.duration;
        boolean completed = this.completed;
        writes.execute(() -> {
            try {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(server + "/api/video/" + source + "/" + item + "/watch").openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("PUT");
                    connection.setRequestProperty("Cookie", cookie);
                    connection.setRequestProperty("Origin", server);
                    connection.setRequestProperty("X-OneStop-Request", "1");
                    connection.setRequestProperty("Content-Type", "application/json");
                    byte[] body = new JSONObject().put("position", position / 1000.0)
                            .put("duration", duration / 1000.0).put("watched", completed).toString().getBytes("UTF-8");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                    // A status of 400 or higher asks the user to reconnect. Network exceptions get
                    // the connection message instead.
                    if (connection.getResponseCode() >= 400)
                        runOnUiThread(() -> status.setText("Playback position could not sync. Reconnect to your server."));
                } catch (Exception ignored) {
                    runOnUiThread(() -> status.setText("Playback position could not sync. Check your connection."));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            } finally {
                // The outer finally releases the guard even if building the request fails, so
                // later saves can run.
                saving.set(false);
            }
        });
    }

    /**
     * leavingPlayer is set first so the PiP state and session callbacks see the player as stopped.
     * The live position is read before saving and before building the result extras, which are in
     * seconds.
     */
    private void done() {
        leavingPlayer = true; updatePip(); updateStream(false); endScan(false);
        if (prepared) position = video.getCurrentPosition(); save();
        setResult(Activity.RESULT_OK, new Intent().putExtra("position", position / 1000.0)
                .putExtra("duration", duration / 1000.0).putExtra("watched", completed));
        finish();
    }
    /**
     * Back first closes an open chapter list, and only a second back leaves the player.
     */
    @Override public void onBackPressed() { if (chapters != null && chapters.isVisible()) { chapters.hide(); showControls(); } else done(); }
    @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); if (chapters != null) chapters.resize(); }

    private boolean pipSupported() { return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE); }
    /**
     * True only while video is actually playing, not completed, and the player is not closing;
     * auto-entry and the PiP button depend on it.
     */
    private boolean pipPlaying() { return !leavingPlayer && !isFinishing() && prepared && !completed && video != null && video.isPlaying(); }

    /**
     * Uses the video's own size, or 16:9 when it is unknown or zero, and clamps the ratio to
     * between 1:2.39 and 2.39:1. Example: 3840×1080 gives 3.56, stored as 239:100. On API 31 and
     * above, auto-enter follows pipPlaying.
     */
    private PictureInPictureParams pipParams() {
        int width = player == null ? 16 : player.getVideoWidth(), height = player == null ? 9 : player.getVideoHeight();
        if (width < 1 || height < 1) { width = 16; height = 9; }
        double ratio = width / (double) height;
        if (ratio > 2.39) { width = 239; height = 100; }
        else if (ratio < 1.0 / 2.39) { width = 100; height = 239; }
        PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(width, height));
        Rect source = new Rect();
        if (video != null && video.getGlobalVisibleRect(source)) params.setSourceRectHint(source);
        if (Build.VERSION.SDK_INT >= 31) params.setAutoEnterEnabled(pipPlaying()).setSeamlessResizeEnabled(true);
        return params.build();
    }

    /**
     * Publishes the play or pause state with position and speed to the MediaSession, then
     * refreshes the PiP parameters. Rejected parameters are ignored.
     */
    private void updatePip() {
        if (pipSession != null) pipSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(pipPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, speed).build());
        if (pipSupported() && root != null) {
            try { setPictureInPictureParams(pipParams()); }
            catch (IllegalArgumentException | IllegalStateException ignored) {}
        }
    }

    /**
     * Only enters PiP while playing. A false return means the user has turned PiP off for the app,
     * which the toast explains.
     */
    private void enterPip() {
        if (!pipSupported() || !pipPlaying()) return;
        try {
            if (!enterPictureInPictureMode(pipParams())) Toast.makeText(this, "Allow picture-in-picture for OneStop Video in Android settings.", Toast.LENGTH_LONG).show();
        } catch (IllegalStateException | IllegalArgumentException error) {
            Toast.makeText(this, "Picture-in-picture is unavailable on this device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API 31 and above, auto-enter in the PiP parameters covers leaving via home; older
     * versions enter here.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); if (Build.VERSION.SDK_INT < 31) enterPip(); }

    /**
     * Entering PiP hides chapters and overlay and clears keep-screen-on; leaving it brings the
     * controls back unless the activity is finishing.
     */
    @Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration); handler.removeCallbacks(hide);
        if (active) {
            if (chapters != null) chapters.hide();
            top.setVisibility(View.GONE); bottom.setVisibility(View.GONE);
            controlsVisible = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!isFinishing()) showControls();
    }
    @Override protected void onPause() { endScan(false); if (chapters != null) chapters.hide(); super.onPause(); }
    /**
     * Closes any open buffering interval before reporting, and records whether playback was
     * running so onStart can restart it. The position is saved while paused.
     */
    @Override protected void onStop() {
        if (pipSession != null) pipSession.setActive(false);
        endBuffer(); foreground = false; updateStream(false); reportPlayback();
        handler.removeCallbacks(tick); handler.removeCallbacks(hide); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (prepared) { position = video.getCurrentPosition(); resume = video.isPlaying(); video.pause(); save(); } updatePip(); super.onStop();
    }
    @Override protected void onStart() {
        // Removing before posting keeps only one tick chain running.
        super.onStart(); foreground = true; if (pipSession != null) pipSession.setActive(true); handler.removeCallbacks(tick); handler.post(tick);
        if (prepared && resume) { video.start(); updateStream(true); } updatePip();
    }
    /**
     * Retries the local route and refreshes discovery on each return to the foreground.
     */
    @Override protected void onResume() { super.onResume(); LocalServerRoute.retryLocal(); if (discovery != null) discovery.refresh(); foreground = true; if (!isInPictureInPictureMode()) showControls(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putInt("position", position); super.onSaveInstanceState(state); }
    /**
     * Shutting down the executor lets queued writes finish; later reportPlayback calls check
     * isShutdown and skip.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (chapters != null) chapters.close(); if (video != null) video.stopPlayback(); if (pipSession != null) { pipSession.setActive(false); pipSession.release(); } writes.shutdown(); if (subtitles != null) subtitles.close(); super.onDestroy(); }

    /**
     * Draws stroked or filled icons on a 24-unit grid scaled to the smaller side of the bounds,
     * chosen by the button label. Labels without their own branch, such as Replay or Retry, get
     * the circular arrow.
     */
    private static final class PlaybackIcon extends Drawable {
        private final String label; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PlaybackIcon(String label) { this.label = label; paint.setColor(Color.WHITE); paint.setStrokeWidth(2); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); float size = Math.min(bounds.width(), bounds.height());
            canvas.save(); canvas.translate(bounds.centerX() - size / 2, bounds.centerY() - size / 2);
            float scale = size / 24f; canvas.scale(scale, scale); paint.setStyle(Paint.Style.STROKE); Path path = new Path();
            if (label.equals("Pause")) { canvas.drawLine(8, 5, 8, 19, paint); canvas.drawLine(16, 5, 16, 19, paint); }
            else if (label.equals("Play")) { path.moveTo(7, 4); path.lineTo(20, 12); path.lineTo(7, 20); path.close(); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint); }
            else if (label.equals("Library")) { path.moveTo(12, 5); path.lineTo(5, 12); path.lineTo(12, 19); canvas.drawPath(path, paint); canvas.drawLine(5, 12, 21, 12, paint); }
            else if (label.equals("Information")) { canvas.drawCircle(12, 12, 9, paint); canvas.drawLine(12, 10, 12, 17, paint); canvas.drawPoint(12, 7, paint); }
            else if (label.equals("Picture in picture")) { canvas.drawRect(2, 4, 22, 20, paint); paint.setStyle(Paint.Style.FILL); canvas.drawRect(12, 11, 20, 18, paint); }
            else if (label.equals("Subtitles")) { paint.setStyle(Paint.Style.FILL); paint.setTextSize(10); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("CC", 12, 16, paint); }
            else if (label.equals("Chapters")) { canvas.drawRect(2, 5, 8, 19, paint); canvas.drawRect(10, 5, 16, 19, paint); canvas.drawRect(18, 5, 22, 19, paint); }
            else if (label.equals("Rewind") || label.equals("Fast forward")) {
                // Fast forward is Rewind mirrored across the vertical centre line.
                if (label.equals("Fast forward")) { canvas.translate(24, 0); canvas.scale(-1, 1); } paint.setStyle(Paint.Style.FILL);
                for (int x : new int[]{1, 12}) { path.reset(); path.moveTo(x, 12); path.lineTo(x + 10, 5); path.lineTo(x + 10, 19); path.close(); canvas.drawPath(path, paint); }
            } else if (label.equals("Playback speed")) { canvas.drawArc(3, 3, 21, 21, 150, 240, false, paint); canvas.drawLine(12, 12, 17, 7, paint); canvas.drawCircle(12, 12, 1, paint); }
            else {
                // A label starting with "Forward" mirrors the arrow; the transform is undone
                // before the "10" text so the digits are not reversed.
                boolean right = label.startsWith("Forward"); if (right) { canvas.translate(24, 0); canvas.scale(-1, 1); }
                canvas.drawArc(3, 4, 21, 22, -60, 290, false, paint); path.moveTo(3, 3); path.lineTo(3, 9); path.lineTo(9, 9); canvas.drawPath(path, paint);
                if (right) { canvas.scale(-1, 1); canvas.translate(-24, 0); } if (label.contains("10")) { paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(8); paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText("10", 12, 16, paint); }
            }
            canvas.restore();
        }
        /**
         * Alpha and colour filter go straight to the shared paint. The icon reports itself
         * translucent because it only paints strokes and shapes on a clear background.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
