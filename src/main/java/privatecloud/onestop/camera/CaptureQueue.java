/*
 * Validates captured photos and videos, keeps them in the app's private "captures" folder, copies
 * each into the shared gallery where the platform allows, and uploads queued ones to the paired
 * server. Each capture is a set of sibling files named by a UUID: a ".json" metadata record, plus
 * a ".part" being filled by chunks, a ".ready" waiting for upload, or an ".original" kept only on
 * the phone. Captures enter through importNative, for files the camera wrote into the files
 * directory, or through the start, chunk and finish commands of handle. sync later walks the
 * ".ready" files, uploads each in resumable chunks, and then deletes or keeps the local copy.
 */
package privatecloud.onestop.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureQueue {
  /**
   * Checks a camera file and either keeps it as a phone-only capture or queues it for backup. It
   * returns the saved flag, whether a gallery copy exists, its URI, the capture id, the visible
   * name and the type.
   */
  public static synchronized JSONObject importNative(
      final Context context, final String origin, final String deviceId, final File file)
      throws Exception {
    final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    final boolean canSave = CaptureOwnership.canSave(deviceId, origin,
        settings.getString("deviceId", ""), settings.getString("origin", ""));
    // Only files directly inside the app files directory, named "native-" plus lowercase hex and
    // dashes with a .jpg or .mp4 ending, are accepted; comparing canonical paths rejects names
    // that lead elsewhere.
    if (!file.getCanonicalFile().getParentFile().equals(context.getFilesDir().getCanonicalFile())
        || !file.getName().matches("native-[a-f0-9-]+\\.(jpg|mp4)"))
      throw new IOException("Invalid native capture");
    if (file.getName().endsWith(".jpg")) {
      // Files shorter than 4 bytes are rejected before the tail check opens them.
      if (file.length() < 4) throw new IOException("Photo was interrupted before it finished saving");
      try (final RandomAccessFile access = new RandomAccessFile(file, "r")) {
        if (!CaptureJpeg.complete(access))
          throw new IOException("Photo was interrupted before it finished saving");
      }
      final BitmapFactory.Options bounds = new BitmapFactory.Options();
      // inJustDecodeBounds reads only the header dimensions without allocating pixels, so a width
      // or height below 1 means the decoder could not parse the file.
      bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Unreadable photo");
    } else {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(file.getPath());
        final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A recording counts as finished only with a positive duration and a video track; a
        // non-numeric duration makes parseLong throw, which also aborts the import.
        if (duration == null || Long.parseLong(duration) <= 0
            || !"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
          throw new IOException("Recording was interrupted before it finished saving");
      } finally { retriever.release(); }
    }
    final File owner = new File(file.getPath() + ".queue");
    final boolean video = file.getName().endsWith(".mp4");
    // Example: "native-3f2a.jpg" becomes "OneStop-3f2a.jpg".
    final String visible = "OneStop-" + file.getName().substring("native-".length());
    // Phone-only path, taken when the capture may not be saved for this pairing, no device id is
    // set, or backup is switched off.
    if (!canSave || deviceId.isEmpty() || !settings.getBoolean("enabled", true)) {
      final File localRecord = new File(file.getPath() + ".local");
      // Metadata lives in a ".local" sidecar beside the camera file, so a retry after a crash
      // finds the same capture id and any gallery URI already recorded.
      final JSONObject meta = localRecord.exists() ? read(localRecord) : new JSONObject()
          .put("name", visible).put("mime", video ? "video/mp4" : "image/jpeg")
          .put("size", file.length()).put("origin", origin).put("device", deviceId)
          .put("localOnly", true).put("captureId", UUID.randomUUID().toString());
      // The record is written before publish so the id survives a failure inside it, and again
      // afterwards because publish adds the gallery URI only to the in-memory object.
      write(localRecord, meta);
      final boolean gallery = publish(context, file, meta);
      write(localRecord, meta);
      final String captureId = meta.getString("captureId");
      // Without a gallery copy the file moves into the captures folder as ".original" with its
      // ".json", where local and exportFile look for it; with one, the camera file is removed
      // before its sidecars, so a retry still finds the recorded gallery URI.
      if (!gallery) {
        final File original = file(context, captureId, ".original");
        write(file(context, captureId, ".json"), meta);
        if (!original.exists() && !file.renameTo(original))
          throw new IOException("Could not retain offline photo");
      } else if (!file.delete()) throw new IOException("Could not remove camera file");
      localRecord.delete(); new File(file.getPath() + ".owner").delete();
      return new JSONObject().put("saved", true).put("gallery", gallery)
          .put("uri", meta.optString("uri")).put("captureId", captureId)
          .put("name", visible).put("type", video ? "video" : "photo");
    }
    // The ".queue" sidecar pins the capture id to this camera file, so repeating the import after
    // a crash reuses the same ".json" record instead of opening a second capture.
    final String captureId = owner.exists() ? read(owner).getString("captureId")
        : UUID.randomUUID().toString();
    if (!owner.exists()) write(owner, new JSONObject().put("captureId", captureId));
    final File metadata = file(context, captureId, ".json"), ready = file(context, captureId, ".ready");
    final JSONObject meta = metadata.exists() ? read(metadata) : new JSONObject().put("name", visible)
        .put("mime", video ? "video/mp4" : "image/jpeg").put("size", file.length())
        .put("origin", origin).put("device", deviceId);
    // A record left from an earlier pairing is refused rather than uploaded under the current one.
    if (!deviceId.equals(meta.optString("device")) || !origin.equals(meta.optString("origin")))
      throw new IOException("Capture belongs to another pairing");
    write(metadata, meta);
    final boolean gallery = publish(context, file, meta);
    write(metadata, meta);
    // Moving the file to ".ready" is what queues it for sync; if ".ready" already exists from an
    // earlier attempt, the rename is skipped.
    if (!ready.exists() && !file.renameTo(ready))
      throw new IOException("Could not retain capture for backup");
    file(context, captureId, ".part").delete(); owner.delete();
    new File(file.getPath() + ".owner").delete();
    // The capture is already stored here, so a scheduling or connection failure only changes the
    // status text and success is still reported.
    try {
      MainActivity.schedule(context); CameraConnection.run(context);
    } catch (Exception e) {
      settings.edit().putString("status", "Photo saved; backup needs attention").apply();
    }
    return new JSONObject().put("saved", true).put("gallery", gallery)
        .put("uri", meta.optString("uri")).put("captureId", captureId)
        .put("name", visible).put("type", video ? "video" : "photo");
  }

  static File directory(final Context context) {
    final File directory = new File(context.getFilesDir(), "captures");
    directory.mkdirs(); return directory;
  }
  /**
   * Accepts exactly 36 characters of lowercase hex and dashes, the length of a UUID string, so ids
   * from requests cannot put separators or dots into file names.
   */
  static String identifier(final String value) throws IOException {
    if (!value.matches("[a-f0-9-]{36}")) throw new IOException("Invalid capture identifier");
    return value;
  }
  static File file(final Context context, final String id, final String suffix) throws IOException {
    return new File(directory(context), identifier(id) + suffix);
  }
  /**
   * Refuses metadata larger than 16 KiB (1 << 14 bytes); the check runs after each 4 KiB read, so
   * at most one extra buffer is read before it throws.
   */
  static JSONObject read(final File file) throws Exception {
    try (FileInputStream input = new FileInputStream(file)) {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;) { output.write(buffer, 0, read);
        if (output.size() > (1 << 14)) throw new IOException("Invalid capture metadata"); }
      return new JSONObject(output.toString("UTF-8"));
    }
  }
  /**
   * Writes a ".tmp" sibling, syncs it to disk, then renames it over the target, so readers see
   * either the old or the new complete record.
   */
  static void write(File file, JSONObject record) throws Exception {
    final File temporary = new File(file.getPath() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(record.toString().getBytes("UTF-8")); output.getFD().sync();
    }
    if (!temporary.renameTo(file)) throw new IOException("Could not save capture metadata");
  }

  /**
   * Runs one step of a chunked capture transfer: "start" reserves an id and metadata, "chunk"
   * appends bytes, "finish" publishes and either keeps or queues the file. With no device id or
   * backup disabled, the origin check is skipped and the capture is marked localOnly.
   */
  public static synchronized JSONObject handle(Context context, String origin, JSONObject request)
      throws Exception {
    SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    String owner = settings.getString("deviceId", "");
    boolean offline = owner.isEmpty() || !settings.getBoolean("enabled", true);
    if (!offline && !origin.equals(settings.getString("origin", "")))
      throw new IOException("Capture belongs to another server connection");
    String command = request.getString("command");
    if (command.equals("start")) {
      long size = request.getLong("size");
      String mime = request.getString("mime");
      if (size < 1 || size > 200 * 1024 * 1024L || !Arrays.asList(
          "image/jpeg", "image/png", "image/webp", "video/mp4", "video/webm").contains(mime))
        throw new IOException("Unsupported capture or size (200 MB maximum)");
      File[] existing = directory(context).listFiles();
      long used = 0;
      // ".part" files untouched for over 24 hours (86,400,000 ms) are deleted with their metadata;
      // every other file counts toward the quota.
      for (File item : existing) {
        if (item.getName().endsWith(".part") && item.lastModified() <
            System.currentTimeMillis() - 86_400_000L) {
          item.delete(); new File(item.getPath().replace(".part", ".json")).delete();
        } else used += item.length();
      }
      // The folder may hold at most 1 GiB including the new capture, and the volume must keep
      // twice the size plus 20 MiB free; a 100 MiB capture therefore needs 220 MiB usable.
      if (used + size > 1024 * 1024 * 1024L
          || directory(context).getUsableSpace() < size * 2 + 20 * 1024 * 1024L)
        throw new IOException("Capture storage is full. Sync pending captures or free space first.");
      String id = UUID.randomUUID().toString();
      // Characters not allowed in file names, and control characters, become "_", and the name is
      // cut to 180 characters because it becomes the gallery display name.
      String name = request.optString("name", "Capture").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
      if (name.length() > 180) name = name.substring(0, 180);
      write(file(context, id, ".json"), new JSONObject().put("name", name).put("mime", mime)
          .put("size", size).put("origin", origin).put("device", owner).put("localOnly", offline));
      // The empty ".part" marks the capture as open for chunks.
      new FileOutputStream(file(context, id, ".part")).close();
      return new JSONObject().put("captureId", id);
    }
    // Every other command names an existing capture, whose metadata must match the current device
    // id and origin.
    String id = identifier(request.getString("captureId"));
    File metaFile = file(context, id, ".json");
    JSONObject meta = read(metaFile);
    if (!owner.equals(meta.getString("device")) || !origin.equals(meta.getString("origin")))
      throw new IOException("Capture belongs to another pairing");
    File part = file(context, id, ".part"), ready = file(context, id, ".ready");
    if (command.equals("chunk")) {
      byte[] data = Base64.decode(request.getString("body"), Base64.DEFAULT);
      // Chunks must arrive in order: the offset must equal the bytes already stored, so a repeated
      // or skipped chunk is refused, as is one over 1 MiB or one running past the declared size.
      // Example: with 3 MiB stored of 4 MiB, offset 3145728 with up to 1 MiB is accepted.
      if (data.length > 1024 * 1024 || !part.exists() || part.length() != request.getLong("offset")
          || part.length() + data.length > meta.getLong("size"))
        throw new IOException("Capture offset or size mismatch");
      try (FileOutputStream output = new FileOutputStream(part, true)) {
        output.write(data); output.getFD().sync();
      }
      // The returned offset is where the next chunk must start.
      return new JSONObject().put("offset", part.length());
    }
    if (command.equals("finish")) {
      // A capture already moved to ".ready" counts as complete, so "finish" can be repeated.
      if (!ready.exists() && (!part.exists() || part.length() != meta.getLong("size")))
        throw new IOException("Capture is incomplete");
      // publish sets the gallery URI on meta only in memory, hence the write straight after.
      boolean gallery = publish(context, ready.exists() ? ready : part, meta);
      write(metaFile, meta);
      // Backup being off at finish time also turns the capture into a phone-only one.
      if (meta.optBoolean("localOnly") || !settings.getBoolean("enabled", true)) {
        meta.put("localOnly", true); write(metaFile, meta);
        File original = file(context, id, ".original");
        File source = ready.exists() ? ready : part;
        if (!original.exists() && !source.renameTo(original))
          throw new IOException("Could not retain offline original");
        return new JSONObject().put("saved", true).put("gallery", gallery)
            .put("uri", meta.optString("uri")).put("captureId", id);
      }
      // Renaming to ".ready" queues it; scheduling and the immediate run then pick it up for sync.
      if (!ready.exists() && !part.renameTo(ready))
        throw new IOException("Could not queue capture");
      MainActivity.schedule(context);
      CameraConnection.run(context);
      return new JSONObject().put("saved", true).put("gallery", gallery)
          .put("uri", meta.optString("uri")).put("captureId", id);
    }
    throw new IOException("Unknown capture action");
  }

  /**
   * Copies a capture into the shared gallery under DCIM/OneStop, records its URI in meta, and
   * returns whether a gallery copy exists. A URI already in meta returns true without copying
   * again, and below API 29 nothing is inserted. The entry is created pending so it stays hidden
   * until the copy is complete.
   */
  static boolean publish(
      final Context context, final File file, final JSONObject meta) throws Exception {
    if (!meta.optString("uri").isEmpty()) return true;
    if (Build.VERSION.SDK_INT < 29) return false;
    final Uri collection = meta.getString("mime").startsWith("video/")
        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    final ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, meta.getString("name"));
    values.put(MediaStore.MediaColumns.MIME_TYPE, meta.getString("mime"));
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/OneStop");
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    final Uri uri;
    try {
      uri = context.getContentResolver().insert(collection, values);
    } catch (Exception e) { return false; }
    if (uri == null) return false;
    try {
      try (InputStream in = new FileInputStream(file);
          OutputStream out = context.getContentResolver().openOutputStream(uri)) {
        if (out == null) throw new IOException("Gallery storage unavailable");
        final byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
        out.flush();
      }
      values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing the pending flag must update exactly one row; otherwise the entry is treated as
      // failed and deleted below.
      if (context.getContentResolver().update(uri, values, null, null) != 1)
        throw new IOException("Gallery could not finalize photo");
      meta.put("uri", uri.toString()); return true;
    } catch (Exception e) {
      // Drop the half-written gallery entry
      try {
        context.getContentResolver().delete(uri, null, null);
      } catch (Exception ignored) {}
      return false;
    }
  }

  /**
   * Lists captures that still have a private file, either queued (".ready", reported as pending)
   * or phone-only (".original"). Records of another device are skipped unless localOnly; the date
   * is the metadata file's modification time in milliseconds.
   */
  public static JSONObject local(Context context) throws Exception {
    JSONArray out = new JSONArray();
    String owner = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceId", "");
    for (File file : directory(context).listFiles()) {
      if (!file.getName().endsWith(".json")) continue;
      JSONObject meta = read(file);
      String id = file.getName().replace(".json", "");
      if (!meta.optBoolean("localOnly") && !owner.equals(meta.optString("device"))) continue;
      if (!file(context, id, ".ready").exists() && !file(context, id, ".original").exists()) continue;
      out.put(new JSONObject().put("id", id).put("name", meta.getString("name"))
          .put("type", meta.getString("mime").startsWith("video/") ? "video" : "photo")
          .put("date", file.lastModified()).put("uri", meta.optString("uri"))
          .put("localOnly", meta.optBoolean("localOnly"))
          .put("pending", file(context, id, ".ready").exists()));
    }
    return new JSONObject().put("items", out);
  }

  /**
   * Returns the capture's private file, preferring the queued ".ready" copy over a kept
   * ".original", and throws when neither exists.
   */
  public static File exportFile(Context context, String id) throws Exception {
    JSONObject meta = read(file(context, id, ".json"));
    if (!meta.optBoolean("localOnly") && !meta.getString("device").equals(
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceId", "")))
      throw new IOException("Capture belongs to another account");
    File ready = file(context, id, ".ready");
    if (!ready.exists()) ready = file(context, id, ".original");
    if (!ready.exists())
      throw new IOException("Original is in the phone gallery");
    return ready;
  }

  /**
   * Counts queued ".ready" files, whatever pairing they belong to.
   */
  public static int pending(Context context) {
    int count = 0;
    for (File file : directory(context).listFiles()) if (file.getName().endsWith(".ready")) count++;
    return count;
  }

  /**
   * True when uploading should halt: no active network, Wi-Fi-only mode (on unless "wifi" is
   * false) on a metered network, cancellation, backup turned off, or an origin or device id
   * differing from those given.
   */
  static boolean stopped(Context context, AtomicBoolean cancel, String origin, String deviceId) {
    SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    return connectivity.getActiveNetwork() == null
        || (settings.getBoolean("wifi", true) && connectivity.isActiveNetworkMetered())
        || cancel.get() || !settings.getBoolean("enabled", true)
        || !origin.equals(settings.getString("origin", ""))
        || !deviceId.equals(settings.getString("deviceId", ""));
  }

  /**
   * Uploads each ".ready" capture of the given origin and device. stopped is checked before each
   * file and each chunk, and a stop just returns, leaving the file queued for a later run.
   */
  static void sync(Context context, String origin, String token, AtomicBoolean cancel) throws Exception {
    String deviceId = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("deviceId", "");
    for (File file : directory(context).listFiles()) {
      if (!file.getName().endsWith(".ready")) continue;
      if (stopped(context, cancel, origin, deviceId)) return;
      String id = file.getName().replace(".ready", "");
      File metadata = file(context, id, ".json"); JSONObject meta = read(metadata);
      if (!deviceId.equals(meta.getString("device")) || !origin.equals(meta.getString("origin"))) continue;
      // The SHA-256 is computed once and cached as lowercase hex in the metadata, so a resumed
      // sync does not hash a large video again.
      if (!meta.has("sha")) {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
          byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1;)
            digest.update(buffer, 0, read);
        }
        StringBuilder hash = new StringBuilder();
        // value & 255 turns the signed byte into 0-255, so -1 prints as "ff".
        for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
        meta.put("sha", hash.toString()); write(metadata, meta);
      }
      // The server's reply either marks the upload complete or gives an upload id, the offset it
      // already holds and the chunk size to use.
      JSONObject upload = Backup.json(origin, token, "/uploads", "POST", new JSONObject()
          .put("path", meta.getString("name")).put("total", file.length())
          .put("sha256", meta.getString("sha")).put("assetKey", "onestop-capture:" + id));
      JSONObject done = upload;
      if (!upload.optBoolean("complete")) {
        String uploadId = upload.getString("uploadId");
        long offset = upload.getLong("offset");
        int chunkSize = upload.getInt("chunkSize");
        // The offset must lie within the file and the chunk size between 1 byte and 8 MiB before
        // any data is sent.
        if (offset < 0 || offset > file.length() || chunkSize < 1 || chunkSize > 8 * 1024 * 1024)
          throw new IOException("Invalid upload response");
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
          input.seek(offset);
          while (offset < file.length()) {
            if (stopped(context, cancel, origin, deviceId)) return;
            // The last chunk shrinks to what remains: a 10 MiB file with 4 MiB chunks sends 4, 4
            // and 2 MiB.
            int length = (int) Math.min(chunkSize, file.length() - offset); byte[] chunk = new byte[length];
            input.readFully(chunk);
            Backup.request(origin, token, "/uploads/" + uploadId, "PUT", chunk,
                "application/octet-stream", offset);
            offset += length;
            // Example: after 3 MiB of a 12 MiB file the status reads 25%.
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("status",
                "Syncing capture " + (offset * 100 / file.length()) + "%").apply();
          }
        }
        if (stopped(context, cancel, origin, deviceId)) return;
        done = Backup.json(origin, token, "/uploads/" + uploadId + "/complete", "POST", new JSONObject());
      }
      if (meta.has("uri"))
        PhoneLibrary.linked(context, Uri.parse(meta.getString("uri")),
            done.optString("id"), meta.getString("sha"));
      // The gallery entry is recorded in backed-up.db under its URI, modification time and size
      // joined by colons; INSERT OR IGNORE leaves an existing row unchanged.
      if (meta.has("uri")) try (Cursor query = context.getContentResolver().query(
          Uri.parse(meta.getString("uri")), new String[] {
              MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE },
          null, null, null)) {
        if (query != null && query.moveToFirst())
          try (SQLiteDatabase db = context.openOrCreateDatabase("backed-up.db", Context.MODE_PRIVATE, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS done(asset TEXT PRIMARY KEY)");
            db.execSQL("INSERT OR IGNORE INTO done VALUES(?)", new Object[] {
                meta.getString("uri") + ":" + query.getLong(0) + ":" + query.getLong(1) });
          }
      }
      // With a gallery copy, the private file and record are deleted; without one, the file is
      // kept as ".original" with its record so local still lists it.
      if (meta.has("uri")) file.delete(); else if (!file.renameTo(file(context, id, ".original")))
        throw new IOException("Could not retain local original");
      if (meta.has("uri")) metadata.delete();
      context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("status",
          "Capture synced to OneStop").putLong("lastSuccess", System.currentTimeMillis()).apply();
    }
  }
}
