/*
 * Runs the organizer alert check on a worker thread when JobScheduler starts the job. onStartJob
 * returns true to keep the job alive until the worker calls jobFinished without asking for a
 * reschedule. onStopJob interrupts the worker and asks for a reschedule.
 */
package com.branovan.onestop.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs organizer alert checks on a background thread for JobScheduler. */
public final class OrganizerAlertJob extends JobService {
    Thread worker;

    @Override public boolean onStartJob(final JobParameters parameters) {
        worker = new Thread(() -> {
            try {
                OrganizerAlerts.check(this);
            } catch (Exception ignored) {
                // jobFinished is skipped after an interrupt, because onStopJob has already ended
                // the job.
                if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, false);
                return;
            } catch (Throwable e) {
                if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, false);
                // Errors are rethrown after finishing, so the thread still fails visibly.
                throw e;
            }
            if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, false);
        }, "OneStop-organizer-alerts");
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (worker != null) worker.interrupt();
        return true;
    }
}
