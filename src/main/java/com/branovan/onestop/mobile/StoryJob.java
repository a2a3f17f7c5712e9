/*
 * Runs a periodic background check that posts one notification when the server reports a new
 * memory story. schedule() cancels the job when story alerts are off or notifications are not
 * permitted. Otherwise it registers a persisted 15-minute job if none is pending. onStartJob runs
 * check() on a worker thread, and check() calls get() to fetch server preferences and then the
 * story list. The stopped flag, set by onStopJob, is polled by get() and check() to abort early
 * and tells the worker not to call jobFinished. Notified stories are recorded as "seen:<id>" in
 * the "story-alerts" preferences so later runs skip them.
 */
package com.branovan.onestop.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import privatecloud.onestop.camera.CameraConnection;

public final class StoryJob extends JobService {
    /**
     * Job id shared by schedule, cancel and getPendingJob, so they all refer to the same scheduled
     * job.
     */
    static final int JOB = 2112;
    static final String CHANNEL = "onestop-memories";
    /**
     * Written by onStopJob on the main thread and read by the worker thread, hence atomic.
     */
    final AtomicBoolean stopped = new AtomicBoolean();

    static boolean permitted(Context context) {
        // Notification permission is a runtime grant only from Android 13 on, so older devices
        // always pass.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static void schedule(Context context) {
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The "enabled" default is false, so alerts stay off and any leftover job is cancelled
        // until the user opts in.
        if (!context.getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("enabled", false) || !permitted(context)) {
            scheduler.cancel(JOB);
            return;
        }
        // Skipping an already pending job keeps repeated schedule calls from replacing it and
        // restarting its period.
        if (scheduler.getPendingJob(JOB) != null) return;
        // 15 * 60 * 1000 = 900,000 ms, the shortest period JobScheduler allows.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, StoryJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresBatteryNotLow(true).setPersisted(true).setPeriodic(15 * 60 * 1000).build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped.set(false);
        // onStartJob runs on the main thread, so the network work moves to its own thread;
        // returning true tells the system the job is still running.
        new Thread(() -> {
            try {
                check();
            } catch (final Exception ignored) {
            } finally {
                // After a stop, onStopJob has already answered the system, so jobFinished is only
                // reported for runs that ended on their own.
                if (!stopped.get()) jobFinished(parameters, false);
            }
        }, "OneStop-story-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped.set(true);
        // Returning true asks the system to retry the interrupted run later.
        return true;
    }

    /**
     * Fetches base + path with the session cookie and parses the body as one JSON object.
     * Redirects are not followed, so any non-200 reply, including a 3xx, throws.
     */
    JSONObject get(String base, String cookie, String path) throws Exception {
        final var connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Cookie", cookie);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Sign in to check stories");
            final var out = new ByteArrayOutputStream();
            try (final var in = connection.getInputStream()) {
                var read = 0;
                final var buffer = new byte[8192];
                while ((read = in.read(buffer)) != -1) {
                    // The body is capped at 1,048,576 bytes: a 1,048,577-byte reply fails on the
                    // read that crosses the limit. A stop request also aborts mid-download.
                    if (stopped.get() || out.size() + read > 1_048_576) throw new IOException("Stopped");
                    out.write(buffer, 0, read);
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    void check() throws Exception {
        // Quits silently unless a camera connection exists, app settings are enabled (default
        // true), notifications are permitted and story alerts are opted in.
        if (!CameraConnection.connected(this) || !getSharedPreferences("settings", MODE_PRIVATE).getBoolean("enabled", true) || !permitted(this) || !getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("enabled", false)) return;
        final var secure = new SecureStore(this);
        final var server = secure.get("server");
        final var cookie = secure.get("cookie");
        if (cookie.isEmpty() || server.isEmpty()) return;
        final var base = ServerPolicy.normalize(server);
        // Server-side preferences must have both "enabled" and "storyNotifications" true, or no
        // story list is requested.
        final var preferences = get(base, cookie, "/api/media/memories/preferences");
        if (!preferences.optBoolean("enabled") || !preferences.optBoolean("storyNotifications")) return;
        final var stories = get(base, cookie, "/api/media/story-videos").optJSONArray("stories");
        if (stories == null) return;
        for (var i = 0; i < stories.length(); i++) {
            final var story = stories.getJSONObject(i);
            final var id = story.optString("id");
            // Accepts only 36-character ids made of lowercase hex and dashes, stories in state
            // "ready", and ids not already marked seen.
            if (!id.matches("[a-f0-9-]{36}") || !"ready".equals(story.optString("state")) || getSharedPreferences("story-alerts", MODE_PRIVATE).getBoolean("seen:" + id, false)) continue;
            var pendingVideo = false;
            final var artifacts = story.optJSONArray("artifacts");
            // A story qualifies only if at least one artifact is a video whose status is
            // "pending".
            if (artifacts != null) for (var j = 0; j < artifacts.length(); j++) {
                final var item = artifacts.getJSONObject(j);
                if ("video".equals(item.optString("kind")) && "pending".equals(item.optString("status"))) pendingVideo = true;
            }
            if (!pendingVideo) continue;
            // Rechecked just before notifying, so a stopped job or a cookie or server changed
            // during the network calls posts nothing.
            if (stopped.get() || !cookie.equals(secure.get("cookie")) || !base.equals(secure.get("server"))) return;
            final var manager = getSystemService(NotificationManager.class);
            // Creating an existing channel again does not duplicate it, so this is safe on every
            // run; private lock-screen visibility hides the content there.
            final var channel = new NotificationChannel(CHANNEL, "Memory stories", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
            // The per-story action makes the intents of different stories distinct, because intent
            // matching ignores extras and would otherwise merge their PendingIntents.
            final var open = new Intent(this, MainActivity.class).setAction("onestop.story." + id).putExtra("storyId", id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final var pending = PendingIntent.getActivity(this, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            final var notification = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_gallery).setContentTitle("Your OneStop memory is ready").setContentText("Tap to watch your story and choose what to keep.").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(pending).build();
            // Uses the same id.hashCode() as the PendingIntent request code, so a repeat for the
            // same story replaces its notification.
            manager.notify(id.hashCode(), notification);
            getSharedPreferences("story-alerts", MODE_PRIVATE).edit().putBoolean("seen:" + id, true).apply();
            // At most one story is notified per run; any others wait for later runs.
            return;
        }
    }
}
