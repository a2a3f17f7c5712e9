/*
 * Calendar reminders from the server's organizer. schedule() cancels everything when organizer
 * alerts are off or notifications are not permitted; otherwise it keeps a persisted 15-minute
 * OrganizerAlertJob and an alarm to OrganizerAlertReceiver at the next kept reminder. check()
 * reads the signed-in user's upcoming reminders with the stored cookie, keeps them in the
 * "organizer-alerts" preferences and delivers those already due. deliver() posts one notification
 * for each due reminder not yet marked "shown:<id>"; tapping it opens MainActivity.
 */
package com.branovan.onestop.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in the "organizer-alerts" preferences: "enabled", the "alerts" JSON array, and one
 * "shown:<id>" flag per delivered reminder. JOB serves as both the job id and the alarm's request
 * code.
 */
final class OrganizerAlerts {
    static final int JOB = 2113;
    static final String CHANNEL = "onestop-organizer";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("organizer-alerts", Context.MODE_PRIVATE);
    }

    static void schedule(Context context) throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The PendingIntent is built the same way on every call, so cancel and
        // setAndAllowWhileIdle act on the same alarm, and a new time replaces the old one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, JOB, new Intent(context, OrganizerAlertReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (!preferences(context).getBoolean("enabled", false) || !StoryJob.permitted(context)) {
            scheduler.cancel(JOB);
            alarms.cancel(alarm);
            return;
        }
        // The job is scheduled only when none is pending, so repeated calls do not restart the
        // 900,000 ms (15-minute) period.
        if (scheduler.getPendingJob(JOB) == null)
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, OrganizerAlertJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60 * 1000).build());
        // The alarm targets the earliest remindAt strictly after now. With now at 1000 and kept
        // times 500, 2000 and 1500, next is 1500. A missing remindAt reads as 0 and is ignored.
        long next = Long.MAX_VALUE, now = System.currentTimeMillis();
        JSONArray kept = new JSONArray(preferences(context).getString("alerts", "[]"));
        for (int i = 0; i < kept.length(); i++) {
            long at = kept.getJSONObject(i).optLong("remindAt");
            if (at > now && at < next) next = at;
        }
        // With no future reminder left, any earlier alarm is cancelled.
        if (next == Long.MAX_VALUE) alarms.cancel(alarm);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm);
    }

    static void check(Context context) throws Exception {
        if (!preferences(context).getBoolean("enabled", false) || !StoryJob.permitted(context)) return;
        SecureStore secure = new SecureStore(context);
        String server = secure.get("server"), cookie = secure.get("cookie");
        // Without a stored server or cookie, the method returns quietly and keeps the old list.
        if (server.isEmpty() || cookie.isEmpty()) return;
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerPolicy.normalize(server) + "/api/organizer/alerts").openConnection();
        // Redirects are not followed, so a redirect response (to a sign-in page, for example) is
        // not a 200 and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Cookie", cookie);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Sign in to check organizer reminders");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (var in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // The body is capped at 1,048,576 bytes. The check runs before each write, and
                    // an interrupted job thread stops the read.
                    if (Thread.currentThread().isInterrupted() || body.size() + read > 1_048_576) throw new IOException("Stopped");
                    body.write(buffer, 0, read);
                }
            }
            JSONArray alerts = new JSONObject(body.toString("UTF-8")).optJSONArray("alerts");
            // A response with no "alerts" array stores "[]", replacing the old list. commit
            // finishes before deliver reads the list.
            preferences(context).edit().putString("alerts", alerts == null ? "[]" : alerts.toString()).commit();
        } finally { connection.disconnect(); }
        deliver(context);
        schedule(context);
    }

    static void deliver(Context context) throws Exception {
        if (!preferences(context).getBoolean("enabled", false) || !StoryJob.permitted(context)) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not make a second channel, so this can
        // run on every delivery.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Organizer reminders", NotificationManager.IMPORTANCE_HIGH));
        JSONArray kept = new JSONArray(preferences(context).getString("alerts", "[]"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < kept.length(); i++) {
            JSONObject alert = kept.getJSONObject(i);
            String id = alert.optString("id");
            // Skipped reminders are those with no id, no remindAt (which defaults to
            // Long.MAX_VALUE and is never due), a future time, or an existing shown flag.
            if (id.isEmpty() || alert.optLong("remindAt", Long.MAX_VALUE) > now || preferences(context).getBoolean("shown:" + id, false)) continue;
            // A distinct action per id keeps each notification's PendingIntent separate, so
            // tapping one does not reuse another's intent.
            Intent open = new Intent(context, MainActivity.class).setAction("onestop.organizer." + id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            manager.notify(id.hashCode(), new Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(alert.optString("title", "Reminder")).setContentText(alert.optString("when", "Starting soon"))
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(pending).build());
            // The shown flag is committed after posting, so later checks and deliveries skip this
            // reminder.
            preferences(context).edit().putBoolean("shown:" + id, true).commit();
        }
    }
}
