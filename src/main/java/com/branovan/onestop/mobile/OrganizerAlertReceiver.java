/*
 * Handles a broadcast by rescheduling and then delivering organizer alerts on a background thread.
 * goAsync keeps the receiver alive until result.finish runs in the finally block, even when either
 * step throws.
 */
package com.branovan.onestop.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reschedules and delivers organizer alerts when a broadcast arrives. */
public final class OrganizerAlertReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, Intent intent) {
        final PendingResult result = goAsync();
        new Thread(() -> {
            try {
                OrganizerAlerts.schedule(context);
                OrganizerAlerts.deliver(context);
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }, "OneStop-calendar-reminder").start();
    }
}
