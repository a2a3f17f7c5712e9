/*
 * Single-screen activity, built in code, that connects the phone to a backup server and drives
 * background backup. Settings are kept in the "settings" preferences. A non-empty "origin" means
 * connected, "wifi" and "enabled" steer the periodic job, and "status" keeps the last message so
 * it shows on the next launch. Connect logs in or pairs on a worker thread, then saves the token
 * and origin. It then asks for media permissions and schedules job 2101, which runs BackupJob.
 * onResume reschedules and, when connected, runs a backup on a worker thread. Worker threads
 * update the screen only through report.
 */
package privatecloud.onestop.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends Activity {
	EditText origin, username, password, pairing;
	CheckBox wifi;
	TextView status;
	/**
	 * Set while a Connect attempt is in flight, so repeated presses do not start parallel logins.
	 */
	final AtomicBoolean connecting = new AtomicBoolean(false);
	/**
	 * Lets worker threads post view changes to the main thread.
	 */
	final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * The message is saved before it is shown, so it survives the activity being recreated; the
	 * view change is posted because most callers run on worker threads.
	 */
	void report(String message) {
		getSharedPreferences("settings", MODE_PRIVATE).edit().putString("status", message).apply();
		ui.post(() -> status.setText(message));
	}

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 40, 32, 20);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
		// System bar insets are added to the same base padding set above, so content stays clear
		// of the bars; the two sets of numbers must stay in step.
		scrollView.setOnApplyWindowInsetsListener((view, insets) -> {
			layout.setPadding(32 + insets.getSystemWindowInsetLeft(), 40 + insets.getSystemWindowInsetTop(),
					32 + insets.getSystemWindowInsetRight(), 20 + insets.getSystemWindowInsetBottom());
			return insets;
		});

		TextView title = new TextView(this);
		title.setText("OneStop Camera Backup");
		title.setTextSize(25);
		layout.addView(title);
		TextView description = new TextView(this);
		description.setText("Back up DCIM camera photos and videos to your own OneStop server. Originals stay on this phone. Background timing is managed by Android; opening the app also checks for new photos. Enter your server URL or IP and your existing website credentials, or use a camera pairing code from website Settings after passkey sign-in. HTTPS with a certificate trusted by this phone is required.");
		layout.addView(description);

		origin = new EditText(this);
		origin.setHint("Server URL or IP (HTTPS)");
		origin.setSingleLine();
		origin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		origin.setText(getSharedPreferences("settings", MODE_PRIVATE).getString("origin", ""));
		layout.addView(origin);
		username = new EditText(this);
		username.setHint("Username from your administrator");
		username.setSingleLine();
		username.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(username);
		password = new EditText(this);
		password.setHint("Password");
		password.setSingleLine();
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Not saving state keeps the password, and the pairing code below, out of the saved
		// instance state, so they are not restored after recreation.
		password.setSaveEnabled(false);
		layout.addView(password);
		pairing = new EditText(this);
		pairing.setHint("Camera pairing code (optional, from website Settings)");
		pairing.setSingleLine();
		pairing.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pairing.setSaveEnabled(false);
		layout.addView(pairing);

		wifi = new CheckBox(this);
		wifi.setText("Wi-Fi only");
		// The default of true matches the default in schedule, so an unset preference means an
		// unmetered network is required.
		wifi.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("wifi", true));
		layout.addView(wifi);
		wifi.setOnCheckedChangeListener((v, checked) -> {
			getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("wifi", checked).apply();
			// Rescheduling here lets schedule replace a pending job whose network type no longer
			// matches.
			schedule(this);
		});

		button(layout, "Connect", () -> {
			if (!connecting.compareAndSet(false, true)) return;
			String serverOrigin = origin.getText().toString().trim();
			String name = username.getText().toString().trim();
			String secret = password.getText().toString();
			String code = pairing.getText().toString().trim();
			// The secret fields are cleared right after they are read, before any network work
			// starts.
			password.setText("");
			pairing.setText("");
			new Thread(() -> {
				try {
					// While an origin is stored, a new login is refused; the thrown message
					// reaches the user through report.
					if (!getSharedPreferences("settings", MODE_PRIVATE).getString("origin", "").isEmpty())
						throw new Exception("Disconnect before changing accounts");
					String trusted = Backup.normalizeOrigin(serverOrigin);
					// A non-empty pairing code posts {"code","name"} to /pair; otherwise
					// {"username","password","name"} goes to /login, and name is the manufacturer
					// plus the model.
					JSONObject login = Backup.json(trusted, "", code.isEmpty() ? "/login" : "/pair", "POST",
							(code.isEmpty() ? new JSONObject().put("username", name).put("password", secret)
								: new JSONObject().put("code", code)).put("name", Build.MANUFACTURER + " " + Build.MODEL));
					// Unless the response scope is exactly "camera", nothing is saved.
					if (!login.getString("scope").equals("camera")) throw new Exception("Server did not issue camera backup access");
					Backup.saveToken(this, login.getString("token"));
					// The origin is stored only after the token, so a stored origin always comes
					// with a saved token.
					getSharedPreferences("settings", MODE_PRIVATE).edit().putString("origin", trusted).apply();
					// schedule runs after the origin is saved, because it returns early when no
					// origin is stored.
					ui.post(() -> { origin.setText(trusted); requestPhotos(); schedule(this); });
					report("Connected. Grant photo access to start backup.");
				} catch (Exception error) {
					report(error.getMessage());
				} finally {
					// The flag is reset on both success and failure, so Connect can be pressed
					// again.
					connecting.set(false);
				}
			}).start();
		});
		button(layout, "Open my OneStop website", () -> {
			try {
				String onestopOrigin = Backup.normalizeOrigin(origin.getText().toString());
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(onestopOrigin)));
			} catch (Exception error) {
				report(error.getMessage());
			}
		});
		button(layout, "Privacy policy", () -> startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/onestop-privacy.html"))));
		button(layout, "Allow photo access", this::requestPhotos);
		// After run returns, the status it stored is shown again, defaulting to "Backup complete";
		// failures show with a "Backup paused:" prefix.
		button(layout, "Back up now", () -> new Thread(() -> {
			try {
				Backup.run(this, new AtomicBoolean(false));
				report(getSharedPreferences("settings", MODE_PRIVATE).getString("status", "Backup complete"));
			} catch (Exception error) { report("Backup paused: " + error.getMessage()); }
		}).start());
		button(layout, "Disconnect", () -> new AlertDialog.Builder(this)
				.setMessage("Stop backup and forget this connection? Photos stay on the phone and server. Revoke this device in OneStop Settings too.")
				.setPositiveButton("Disconnect", (dialog, which) -> {
					// The cancelled id must match the id used in schedule; the stored origin and
					// secret are then removed and the "backed-up.db" database is deleted.
					getSystemService(JobScheduler.class).cancel(2101);
					getSharedPreferences("settings", MODE_PRIVATE).edit().remove("origin").remove("secret").apply();
					deleteDatabase("backed-up.db");
					report("Disconnected");
				}).setNegativeButton("Cancel", null).show());

		status = new TextView(this);
		status.setPadding(0, 24, 0, 0);
		status.setText(getSharedPreferences("settings", MODE_PRIVATE).getString("status", "Not connected"));
		layout.addView(status);
	}

	void button(LinearLayout parent, String label, Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(view -> action.run());
		parent.addView(button);
	}

	/**
	 * API 34 adds selected-photos access, API 33 splits image and video access, and older levels
	 * use legacy storage; request code 10 is checked in onRequestPermissionsResult.
	 */
	void requestPhotos() {
		if (Build.VERSION.SDK_INT >= 34) requestPermissions(new String[]{
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, 10);
		else if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 10);
		else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
	}

	@Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		if (request == 10) {
			// Scheduling happens whatever the user granted; schedule itself checks only the
			// preferences.
			schedule(this);
			report("Photo access updated. Selected-only permission backs up only permitted photos; allow all photos for automatic new camera backups.");
		}
	}

	@Override public void onResume() {
		super.onResume();
		schedule(this);
		// An automatic backup on resume happens only when connected.
		if (!getSharedPreferences("settings", MODE_PRIVATE).getString("origin", "").isEmpty())
			new Thread(() -> {
				try {
					Backup.run(this, new AtomicBoolean(false));
					report(getSharedPreferences("settings", MODE_PRIVATE).getString("status", "Backup complete"));
				} catch (Exception error) { report("Backup paused: " + error.getMessage()); }
			}).start();
	}

	public static void schedule(Context context) {
		// Returns without scheduling when not connected or when "enabled" is false.
		if (context.getSharedPreferences("settings", MODE_PRIVATE).getString("origin", "").isEmpty()) return;
		if (!context.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("enabled", true)) return;
		int network = context.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("wifi", true) ?
				JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		JobInfo pending = scheduler.getPendingJob(2101);
		// Keep an existing job unless the network requirement changed.
		if (pending != null && pending.getNetworkType() == network) return;
		// Scheduling with id 2101 replaces any pending job with that id; it runs every 15 minutes
		// (900000 ms), only when the battery is not low, and stays scheduled after a reboot.
		scheduler.schedule(new JobInfo.Builder(2101, new ComponentName(context, BackupJob.class))
				.setRequiredNetworkType(network).setRequiresBatteryNotLow(true)
				.setPersisted(true).setPeriodic(15 * 60 * 1000).build());
	}
}
