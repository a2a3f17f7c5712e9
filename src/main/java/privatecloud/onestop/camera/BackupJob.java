/*
 * Runs the backup on a new thread when the scheduler starts the job, then reports it finished,
 * asking for a retry if the backup threw. Stopping the job sets the cancel flag that this run's
 * backup was handed.
 */
package privatecloud.onestop.camera;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackupJob extends JobService {
  AtomicBoolean cancelled;

  @Override public boolean onStartJob(JobParameters params) {
    cancelled = new AtomicBoolean(false);
    AtomicBoolean current = cancelled;
    new Thread(() -> {
      boolean retry = false;
      try { Backup.run(this, current); }
      catch (Exception failure) {
        getSharedPreferences("settings", MODE_PRIVATE).edit()
          .putString("status", "Backup will retry: " + failure.getMessage()).apply();
        retry = true;
      }
      // A stopped run skips jobFinished, because onStopJob already returned true to ask for a
      // reschedule.
      if (!current.get()) jobFinished(params, retry);
    }).start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    if (cancelled != null) cancelled.set(true);
    return true;
  }
}
