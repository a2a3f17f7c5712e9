/*
 * Keeps the newest fix from the GPS and network providers while capture location is enabled in its
 * own preferences. start clears the old state and registers for updates, seeding with any cached
 * fix. current hands out a copy only when the fix is recent and accurate enough. tag writes a
 * location into an image's EXIF GPS fields as degree, minute and second values.
 */
package privatecloud.onestop.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/** Tracks a recent location for tagging captures when capture location is enabled. */
final class CaptureLocation implements LocationListener {
  private final Context context;
  private final LocationManager manager;
  private Location latest;

  CaptureLocation(Context context) {
    this.context = context;
    manager = context.getSystemService(LocationManager.class);
  }

  void start() {
    // Unregisters first, so calling start again does not register the listener twice, and an
    // earlier fix is dropped.
    stop();
    if (!context.getSharedPreferences("capture-location", Context.MODE_PRIVATE)
        .getBoolean("enabled", false)) return;
    for (String provider : new String[] {
      LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
      try {
        if (!manager.isProviderEnabled(provider)) continue;
        Location cached = manager.getLastKnownLocation(provider);
        if (cached != null) onLocationChanged(cached);
        // Asks for updates at most every 10 seconds or 10 metres. A missing permission or an
        // unknown provider only skips that provider.
        manager.requestLocationUpdates(provider, 10_000, 10, this, Looper.getMainLooper());
      } catch (SecurityException | IllegalArgumentException ignored) {}
    }
  }

  void stop() {
    if (manager != null) manager.removeUpdates(this);
    latest = null;
  }

  @Override public void onLocationChanged(Location value) {
    // Keeps only a newer fix, so a late or cached older reading cannot replace a fresher one. Each
    // fix is stored as a copy.
    if (latest == null || value.getElapsedRealtimeNanos() > latest.getElapsedRealtimeNanos())
      latest = new Location(value);
  }

  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  Location current() {
    if (!context.getSharedPreferences("capture-location", Context.MODE_PRIVATE)
        .getBoolean("enabled", false) || latest == null) return null;
    long age = SystemClock.elapsedRealtimeNanos() - latest.getElapsedRealtimeNanos();
    // Rejects fixes aged two minutes or more, with clock skew, with no accuracy, or with accuracy
    // worse than 2,000 metres.
    if (age < 0 || age >= 120_000_000_000L || !latest.hasAccuracy()
        || latest.getAccuracy() > 2_000) return null;
    return new Location(latest);
  }

  /**
   * Writes the absolute value as EXIF rationals, leaving the sign to the reference tag. For
   * example, 37.7749 gives 37 degrees, 46.494 minutes so 46, and 29.64 seconds, which is
   * "37/1,46/1,29640000/1000000".
   */
  static String dms(double coordinate) {
    double value = Math.abs(coordinate);
    int degrees = (int) value;
    double minutesValue = (value - degrees) * 60;
    int minutes = (int) minutesValue;
    double seconds = (minutesValue - minutes) * 60;
    return degrees + "/1," + minutes + "/1," + Math.round(seconds * 1_000_000) + "/1000000";
  }

  static void tag(File image, Location location) throws IOException {
    ExifInterface exif = new ExifInterface(image.getPath());
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(location.getLatitude()));
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
      location.getLatitude() < 0 ? "S" : "N");
    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(location.getLongitude()));
    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
      location.getLongitude() < 0 ? "W" : "E");
    exif.saveAttributes();
  }
}
