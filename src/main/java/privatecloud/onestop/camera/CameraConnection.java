/*
 * Gives the web page the backup state and carries out its commands, all through the shared
 * "settings" preferences. Pairing stores the server origin, device id and token, and a non-empty
 * origin is what counts as connected. Enabling or changing options reschedules the job through
 * MainActivity.schedule. Pausing or disconnecting cancels job 2101, and "now" starts a one-off run
 * on a thread outside the scheduler.
 */
package privatecloud.onestop.camera;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CameraConnection {
  /**
   * Builds a JSON snapshot for the page. "enabled" is true only while connected and not paused,
   * because the stored flag defaults to true.
   */
  public static JSONObject status(Context context) throws Exception {
    SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    String photos = Build.VERSION.SDK_INT >= 33
      ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    String videos = Build.VERSION.SDK_INT >= 33
      ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
    boolean photosAllowed = context.checkSelfPermission(photos) == PackageManager.PERMISSION_GRANTED;
    boolean videosAllowed = context.checkSelfPermission(videos) == PackageManager.PERMISSION_GRANTED;
    boolean selected = Build.VERSION.SDK_INT >= 34 && context.checkSelfPermission(
      Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    // Both photos and videos granted gives "all". Nothing granted and no user selection gives
    // "none". Anything else gives "selected", for example photos granted but videos denied.
    String permission = photosAllowed && videosAllowed ? "all"
      : !photosAllowed && !videosAllowed && !selected ? "none" : "selected";
    return new JSONObject()
      .put("pendingCaptures", CaptureQueue.pending(context))
      .put("connected", connected(context))
      .put("enabled", connected(context) && settings.getBoolean("enabled", true))
      .put("running", Backup.running.get())
      .put("wifi", settings.getBoolean("wifi", true))
      .put("allFolders", settings.getBoolean("allFolders", false))
      .put("permission", permission)
      .put("status", settings.getString("status", "Ready to back up"))
      .put("lastSuccess", settings.getLong("lastSuccess", 0));
  }

  /**
   * Commands that break fall through to rescheduling at the end, while pause, permission and now
   * return early without it. Permission prompts and settings screens are posted to the UI thread,
   * since this may run on another thread.
   */
  public static void control(Activity activity, String origin, JSONObject body) throws Exception {
    String command = body.getString("command");
    SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    switch (command) {
      case "pair":
        pair(activity, origin, body.getString("code"));
        settings.edit().putBoolean("enabled", true).apply();
        activity.runOnUiThread(() -> permission(activity));
        break;
      case "enable":
        if (!connected(activity)) throw new Exception("Connect photo backup first");
        settings.edit().putBoolean("enabled", true).apply();
        activity.runOnUiThread(() -> permission(activity));
        break;
      case "pause":
        settings.edit().putBoolean("enabled", false)
          .putString("status", "Backup paused. Originals stay on this phone.").apply();
        // Cancels the job scheduled under id 2101, so a paused backup does not start again by
        // itself.
        activity.getSystemService(JobScheduler.class).cancel(2101);
        return;
      case "permission":
        activity.runOnUiThread(() -> activity.startActivity(new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + activity.getPackageName()))));
        return;
      case "options":
        SharedPreferences.Editor edit = settings.edit();
        if (body.has("wifi")) edit.putBoolean("wifi", body.getBoolean("wifi"));
        if (body.has("allFolders")) edit.putBoolean("allFolders", body.getBoolean("allFolders"));
        edit.apply();
        break;
      case "now":
        if (!connected(activity) || !settings.getBoolean("enabled", true))
          throw new Exception("Enable backup first");
        run(activity);
        return;
      default:
        throw new Exception("Unknown backup action");
    }
    MainActivity.schedule(activity);
  }

  public static void permission(Activity activity) {
    String[] permissions = Build.VERSION.SDK_INT >= 34
      ? new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
      : Build.VERSION.SDK_INT >= 33
      ? new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }
      : new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
    activity.requestPermissions(permissions, 2102);
  }

  /**
   * Runs only when connected and not paused. A failure is written to the status text instead of
   * being thrown, and the cancel flag is never set, so the run cannot be stopped.
   */
  public static void run(Context context) {
    if (!connected(context) || !context.getSharedPreferences("settings", Context.MODE_PRIVATE)
      .getBoolean("enabled", true)) return;
    new Thread(() -> {
      try { Backup.run(context, new AtomicBoolean(false)); }
      catch (Exception failure) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
          .putString("status", "Backup needs attention: " + failure.getMessage()).apply();
      }
    }).start();
  }

  public static boolean connected(Context context) {
    return !context.getSharedPreferences("settings", Context.MODE_PRIVATE)
      .getString("origin", "").isEmpty();
  }

  /**
   * Does nothing if already paired. Otherwise it posts the pairing code with a device name and
   * keeps the result only when the granted scope is exactly "camera".
   */
  public static void pair(Context context, String origin, String code) throws Exception {
    if (connected(context)) return;
    JSONObject response = Backup.json(origin, "", "/pair", "POST", new JSONObject()
      .put("code", code).put("name", "OneStop Photos \u00b7 " + Build.MODEL));
    if (!response.getString("scope").equals("camera"))
      throw new Exception("The server did not grant camera-only backup access");
    // The token is saved before origin and deviceId, so the device only shows as connected once a
    // token exists.
    Backup.saveToken(context, response.getString("token"));
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
      .putString("origin", origin).putString("deviceId", response.getString("deviceId")).apply();
  }

  /**
   * Removes the stored connection and deletes the backed-up database, so a later pairing starts
   * from an empty record.
   */
  public static void disconnect(Context context) {
    context.getSystemService(JobScheduler.class).cancel(2101);
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
      .remove("origin").remove("secret").remove("deviceId").apply();
    context.deleteDatabase("backed-up.db");
  }
}
