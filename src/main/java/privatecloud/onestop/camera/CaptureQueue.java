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
      final Context c, final String o, final String d, final File f) throws Exception {
    final SharedPreferences p = c.getSharedPreferences("settings", 0);
    final boolean canSave = CaptureOwnership.canSave(d, o,
        p.getString("deviceId", ""), p.getString("origin", ""));
    // Only files directly inside the app files directory, named "native-" plus lowercase hex and
    // dashes with a .jpg or .mp4 ending, are accepted; comparing canonical paths rejects names
    // that lead elsewhere.
    if (!f.getCanonicalFile().getParentFile().equals(c.getFilesDir().getCanonicalFile())
        || !f.getName().matches("native-[a-f0-9-]+\\.(jpg|mp4)"))
      throw new IOException("Invalid native capture");
    if (f.getName().endsWith(".jpg")) {
      // Files shorter than 4 bytes are rejected before the tail check opens them.
      if (f.length() < 4) throw new IOException("Photo was interrupted before it finished saving");
      try (final RandomAccessFile access = new RandomAccessFile(f, "r")) {
        if (!CaptureJpeg.complete(access))
          throw new IOException("Photo was interrupted before it finished saving");
      }
      final BitmapFactory.Options o2 = new BitmapFactory.Options();
      // inJustDecodeBounds reads only the header dimensions without allocating pixels, so a width
      // or height below 1 means the decoder could not parse the file.
      o2.inJustDecodeBounds = true; BitmapFactory.decodeFile(f.getPath(), o2);
      if (o2.outWidth < 1 || o2.outHeight < 1) throw new IOException("Unreadable photo");
    } else {
      final MediaMetadataRetriever m = new MediaMetadataRetriever();
      try {
        m.setDataSource(f.getPath());
        final String d2 = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A recording counts as finished only with a positive duration and a video track; a
        // non-numeric duration makes parseLong throw, which also aborts the import.
        if (d2 == null || Long.parseLong(d2) <= 0
            || !"yes".equals(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
          throw new IOException("Recording was interrupted before it finished saving");
      } finally { m.release(); }
    }
    final File owner = new File(f.getPath() + ".queue");
    final boolean video = f.getName().endsWith(".mp4");
    // Example: "native-3f2a.jpg" becomes "OneStop-3f2a.jpg".
    final String visible = "OneStop-" + f.getName().substring("native-".length());
    // Phone-only path, taken when the capture may not be saved for this pairing, no device id is
    // set, or backup is switched off.
    if (!canSave || d.isEmpty() || !p.getBoolean("enabled", true)) {
      final File local_m = new File(f.getPath() + ".local");
      // Metadata lives in a ".local" sidecar beside the camera file, so a retry after a crash
      // finds the same capture id and any gallery URI already recorded.
      final JSONObject meta = local_m.exists() ? read(local_m) : new JSONObject()
          .put("name", visible).put("mime", video ? "video/mp4" : "image/jpeg")
          .put("size", f.length()).put("origin", o).put("device", d)
          .put("localOnly", true).put("captureId", UUID.randomUUID().toString());
      // The record is written before publish so the id survives a failure inside it, and again
      // afterwards because publish adds the gallery URI only to the in-memory object.
      write(local_m, meta);
      final boolean uri = CaptureQueue.publish(c, f, meta);
      write(local_m, meta);
      final String i = meta.getString("captureId");
      // Without a gallery copy the file moves into the captures folder as ".original" with its
      // ".json", where local and exportFile look for it; with one, the camera file is removed
      // before its sidecars, so a retry still finds the recorded gallery URI.
      if (!uri) {
        final File original = file(c, i, ".original");
        write(file(c, i, ".json"), meta);
        if (!original.exists() && !f.renameTo(original))
          throw new IOException("Could not retain offline photo");
      } else if (!f.delete()) throw new IOException("Could not remove camera file");
      local_m.delete(); new File(f.getPath() + ".owner").delete();
      return new JSONObject().put("saved", true).put("gallery", uri)
          .put("uri", meta.optString("uri")).put("captureId", i)
          .put("name", visible).put("type", video ? "video" : "photo");
    }
    // The ".queue" sidecar pins the capture id to this camera file, so repeating the import after
    // a crash reuses the same ".json" record instead of opening a second capture.
    final String i = owner.exists() ? read(owner).getString("captureId")
        : UUID.randomUUID().toString();
    if (!owner.exists()) write(owner, new JSONObject().put("captureId", i));
    final File m = file(c, i, ".json"), ready = file(c, i, ".ready");
    final JSONObject meta = m.exists() ? read(m) : new JSONObject().put("name", visible)
        .put("mime", video ? "video/mp4" : "image/jpeg").put("size", f.length())
        .put("origin", o).put("device", d);
    // A record left from an earlier pairing is refused rather than uploaded under the current one.
    if (!d.equals(meta.optString("device")) || !o.equals(meta.optString("origin")))
      throw new IOException("Capture belongs to another pairing");
    write(m, meta);
    final boolean uri = CaptureQueue.publish(c, f, meta);
    write(m, meta);
    // Moving the file to ".ready" is what queues it for sync; if ".ready" already exists from an
    // earlier attempt, the rename is skipped.
    if (!ready.exists() && !f.renameTo(ready))
      throw new IOException("Could not retain capture for backup");
    file(c, i, ".part").delete(); owner.delete();
    new File(f.getPath() + ".owner").delete();
    // The capture is already stored here, so a scheduling or connection failure only changes the
    // status text and success is still reported.
    try {
      MainActivity.schedule(c); CameraConnection.run(c);
    } catch (Exception e) {
      p.edit().putString("status", "Photo saved; backup needs attention").apply();
    }
    return new JSONObject().put("saved", true).put("gallery", uri)
        .put("uri", meta.optString("uri")).put("captureId", i)
        .put("name", visible).put("type", video ? "video" : "photo");
  }

  static File directory(final Context c) {
    final File d = new File(c.getFilesDir(), "captures"); d.mkdirs(); return d;
  }
  /**
   * Accepts exactly 36 characters of lowercase hex and dashes, the length of a UUID string, so ids
   * from requests cannot put separators or dots into file names.
   */
  static String identifier(final String i) throws IOException {
    if (!i.matches("[a-f0-9-]{36}")) throw new IOException("Invalid capture identifier");
    return i;
  }
  static File file(final Context c, final String i, final String s) throws IOException {
    return new File(directory(c), identifier(i) + s);
  }
  /**
   * Refuses metadata larger than 16 KiB (1 << 14 bytes); the check runs after each 4 KiB read, so
   * at most one extra buffer is read before it throws.
   */
  static JSONObject read(final File f) throws Exception {
    try (FileInputStream i = new FileInputStream(f)) {
      final ByteArrayOutputStream b = new ByteArrayOutputStream();
      final byte[] d = new byte[4096];
      for (int n; (n = i.read(d)) != -1;) { b.write(d, 0, n);
        if (b.size() > (1 << 14)) throw new IOException("Invalid capture metadata"); }
      return new JSONObject(b.toString("UTF-8"));
    }
  }
  /**
   * Writes a ".tmp" sibling, syncs it to disk, then renames it over the target, so readers see
   * either the old or the new complete record.
   */
  static void write(File f, JSONObject v) throws Exception {
    final File t = new File(f.getPath() + ".tmp");
    try (FileOutputStream o = new FileOutputStream(t)) {
      o.write(v.toString().getBytes("UTF-8")); o.getFD().sync();
    }
    if (!t.renameTo(f)) throw new IOException("Could not save capture metadata");
  }

  /**
   * Runs one step of a chunked capture transfer: "start" reserves an id and metadata, "chunk"
   * appends bytes, "finish" publishes and either keeps or queues the file. With no device id or
   * backup disabled, the origin check is skipped and the capture is marked localOnly.
   */
  public static synchronized JSONObject handle(Context c, String origin, JSONObject r) throws Exception {
    SharedPreferences p = c.getSharedPreferences("settings", 0);
    String owner = p.getString("deviceId", "");
    boolean offline = owner.isEmpty() || !p.getBoolean("enabled", true);
    if (!offline && !origin.equals(p.getString("origin", "")))
      throw new IOException("Capture belongs to another server connection");
    String command = r.getString("command");
    if (command.equals("start")) {
      long size = r.getLong("size");
      String mime = r.getString("mime");
      if (size < 1 || size > 200 * 1024 * 1024L || !Arrays.asList(
          "image/jpeg", "image/png", "image/webp", "video/mp4", "video/webm").contains(mime))
        throw new IOException("Unsupported capture or size (200 MB maximum)");
      File[] existing = directory(c).listFiles();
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
          || directory(c).getUsableSpace() < size * 2 + 20 * 1024 * 1024L)
        throw new IOException("Capture storage is full. Sync pending captures or free space first.");
      String id = UUID.randomUUID().toString();
      // Characters not allowed in file names, and control characters, become "_", and the name is
      // cut to 180 characters because it becomes the gallery display name.
      String name = r.optString("name", "Capture").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
      if (name.length() > 180) name = name.substring(0, 180);
      write(file(c, id, ".json"), new JSONObject().put("name", name).put("mime", mime)
          .put("size", size).put("origin", origin).put("device", owner).put("localOnly", offline));
      // The empty ".part" marks the capture as open for chunks.
      new FileOutputStream(file(c, id, ".part")).close();
      return new JSONObject().put("captureId", id);
    }
    // Every other command names an existing capture, whose metadata must match the current device
    // id and origin.
    String id = identifier(r.getString("captureId"));
    File metaFile = file(c, id, ".json");
    JSONObject m = read(metaFile);
    if (!owner.equals(m.getString("device")) || !origin.equals(m.getString("origin")))
      throw new IOException("Capture belongs to another pairing");
    File part = file(c, id, ".part"), ready = file(c, id, ".ready");
    if (command.equals("chunk")) {
      byte[] data = Base64.decode(r.getString("body"), 0);
      // Chunks must arrive in order: the offset must equal the bytes already stored, so a repeated
      // or skipped chunk is refused, as is one over 1 MiB or one running past the declared size.
      // Example: with 3 MiB stored of 4 MiB, offset 3145728 with up to 1 MiB is accepted.
      if (data.length > 1024 * 1024 || !part.exists() || part.length() != r.getLong("offset")
          || part.length() + data.length > m.getLong("size"))
        throw new IOException("Capture offset or size mismatch");
      try (FileOutputStream o = new FileOutputStream(part, true)) {
        o.write(data); o.getFD().sync();
      }
      // The returned offset is where the next chunk must start.
      return new JSONObject().put("offset", part.length());
    }
    if (command.equals("finish")) {
      // A capture already moved to ".ready" counts as complete, so "finish" can be repeated.
      if (!ready.exists() && (!part.exists() || part.length() != m.getLong("size")))
        throw new IOException("Capture is incomplete");
      // publish sets the gallery URI on m only in memory, hence the write straight after.
      boolean local = publish(c, ready.exists() ? ready : part, m);
      write(metaFile, m);
      // Backup being off at finish time also turns the capture into a phone-only one.
      if (m.optBoolean("localOnly") || !p.getBoolean("enabled", true)) {
        m.put("localOnly", true); write(metaFile, m);
        File original = file(c, id, ".original");
        File source = ready.exists() ? ready : part;
        if (!original.exists() && !source.renameTo(original))
          throw new IOException("Could not retain offline original");
        return new JSONObject().put("saved", true).put("gallery", local)
            .put("uri", m.optString("uri")).put("captureId", id);
      }
      // Renaming to ".ready" queues it; scheduling and the immediate run then pick it up for sync.
      if (!ready.exists() && !part.renameTo(ready))
        throw new IOException("Could not queue capture");
      MainActivity.schedule(c);
      CameraConnection.run(c);
      return new JSONObject().put("saved", true).put("gallery", local)
          .put("uri", m.optString("uri")).put("captureId", id);
    }
    throw new IOException("Unknown capture action");
  }

  /**
   * Copies a capture into the shared gallery under DCIM/OneStop, records its URI in m, and returns
   * whether a gallery copy exists. A URI already in m returns true without copying again, and
   * below API 29 nothing is inserted. The entry is created pending so it stays hidden until the
   * copy is complete.
   */
  static boolean publish(
      final Context c, final File f, final JSONObject m) throws Exception {
    if (!m.optString("uri").isEmpty()) return true;
    if (Build.VERSION.SDK_INT < 29) return false;
    final Uri item = m.getString("mime").startsWith("video/")
        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    final ContentValues v = new ContentValues();
    v.put(MediaStore.MediaColumns.DISPLAY_NAME, m.getString("name"));
    v.put(MediaStore.MediaColumns.MIME_TYPE, m.getString("mime"));
    v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/OneStop");
    v.put(MediaStore.MediaColumns.IS_PENDING, 1);
    final Uri uri;
    try {
      uri = c.getContentResolver().insert(item, v);
    } catch (Exception e) { return false; }
    if (uri == null) return false;
    try {
      try (InputStream in = new FileInputStream(f);
          OutputStream out = c.getContentResolver().openOutputStream(uri)) {
        if (out == null) throw new IOException("Gallery storage unavailable");
        final byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
        out.flush();
      }
      v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing the pending flag must update exactly one row; otherwise the entry is treated as
      // failed and deleted below.
      if (c.getContentResolver().update(uri, v, null, null) != 1)
        throw new IOException("Gallery could not finalize photo");
      m.put("uri", uri.toString()); return true;
    } catch (Exception e) {
      // Drop the half-written gallery entry
      try {
        c.getContentResolver().delete(uri, null, null);
      } catch (Exception ignored) {}
      return false;
    }
  }

  /**
   * Lists captures that still have a private file, either queued (".ready", reported as pending)
   * or phone-only (".original"). Records of another device are skipped unless localOnly; the date
   * is the metadata file's modification time in milliseconds.
   */
  public static JSONObject local(Context c) throws Exception {
    JSONArray out = new JSONArray();
    String owner = c.getSharedPreferences("settings", 0).getString("deviceId", "");
    for (File f : directory(c).listFiles()) {
      if (!f.getName().endsWith(".json")) continue;
      JSONObject m = read(f);
      String id = f.getName().replace(".json", "");
      if (!m.optBoolean("localOnly") && !owner.equals(m.optString("device"))) continue;
      if (!file(c, id, ".ready").exists() && !file(c, id, ".original").exists()) continue;
      out.put(new JSONObject().put("id", id).put("name", m.getString("name"))
          .put("type", m.getString("mime").startsWith("video/") ? "video" : "photo")
          .put("date", f.lastModified()).put("uri", m.optString("uri"))
          .put("localOnly", m.optBoolean("localOnly"))
          .put("pending", file(c, id, ".ready").exists()));
    }
    return new JSONObject().put("items", out);
  }

  /**
   * Returns the capture's private file, preferring the queued ".ready" copy over a kept
   * ".original", and throws when neither exists.
   */
  public static File exportFile(Context c, String id) throws Exception {
    JSONObject m = read(file(c, id, ".json"));
    if (!m.optBoolean("localOnly") && !m.getString("device").equals(
        c.getSharedPreferences("settings", 0).getString("deviceId", "")))
      throw new IOException("Capture belongs to another account");
    File ready = file(c, id, ".ready");
    if (!ready.exists()) ready = file(c, id, ".original");
    if (!ready.exists())
      throw new IOException("Original is in the phone gallery");
    return ready;
  }

  /**
   * Counts queued ".ready" files, whatever pairing they belong to.
   */
  public static int pending(Context c) {
    int n = 0;
    for (File f : directory(c).listFiles()) if (f.getName().endsWith(".ready")) n++;
    return n;
  }

  /**
   * True when uploading should halt: no active network, Wi-Fi-only mode (on unless "wifi" is
   * false) on a metered network, cancellation, backup turned off, or an origin or device id
   * differing from those given.
   */
  static boolean stopped(Context c, AtomicBoolean cancel, String o, String d) {
    SharedPreferences p = c.getSharedPreferences("settings", 0);
    ConnectivityManager m = c.getSystemService(ConnectivityManager.class);
    return m.getActiveNetwork() == null
        || (p.getBoolean("wifi", true) && m.isActiveNetworkMetered())
        || cancel.get() || !p.getBoolean("enabled", true)
        || !o.equals(p.getString("origin", "")) || !d.equals(p.getString("deviceId", ""));
  }

  /**
   * Uploads each ".ready" capture of the given origin and device. stopped is checked before each
   * file and each chunk, and a stop just returns, leaving the file queued for a later run.
   */
  static void sync(Context c, String o, String apiOrigin, AtomicBoolean cancel) throws Exception {
    String d = c.getSharedPreferences("settings", 0).getString("deviceId", "");
    for (File f : directory(c).listFiles()) {
      if (!f.getName().endsWith(".ready")) continue;
      if (stopped(c, cancel, o, d)) return;
      String id = f.getName().replace(".ready", "");
      File m = file(c, id, ".json"); JSONObject meta = read(m);
      if (!d.equals(meta.getString("device")) || !o.equals(meta.getString("origin"))) continue;
      // The SHA-256 is computed once and cached as lowercase hex in the metadata, so a resumed
      // sync does not hash a large video again.
      if (!meta.has("sha")) {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream d2 = new FileInputStream(f)) {
          byte[] b = new byte[65536]; for (int n; (n = d2.read(b)) != -1;)
            digest.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        // b & 255 turns the signed byte into 0-255, so -1 prints as "ff".
        for (byte b : digest.digest()) s.append(String.format(Locale.ROOT, "%02x", b & 255));
        meta.put("sha", s.toString()); write(m, meta);
      }
      // The server's reply either marks the upload complete or gives an upload id, the offset it
      // already holds and the chunk size to use.
      JSONObject upload = Backup.json(o, apiOrigin, "/uploads", "POST", new JSONObject()
          .put("path", meta.getString("name")).put("total", f.length())
          .put("sha256", meta.getString("sha")).put("assetKey", "onestop-capture:" + id));
      JSONObject done = upload;
      if (!upload.optBoolean("complete")) {
        String uid = upload.getString("uploadId");
        long offset = upload.getLong("offset");
        int chunk = upload.getInt("chunkSize");
        // The offset must lie within the file and the chunk size between 1 byte and 8 MiB before
        // any data is sent.
        if (offset < 0 || offset > f.length() || chunk < 1 || chunk > 8 * 1024 * 1024)
          throw new IOException("Invalid upload response");
        try (RandomAccessFile a = new RandomAccessFile(f, "r")) {
          a.seek(offset);
          while (offset < f.length()) {
            if (stopped(c, cancel, o, d)) return;
            // The last chunk shrinks to what remains: a 10 MiB file with 4 MiB chunks sends 4, 4
            // and 2 MiB.
            int n = (int) Math.min(chunk, f.length() - offset); byte[] b = new byte[n];
            a.readFully(b);
            Backup.request(o, apiOrigin, "/uploads/" + uid, "PUT", b,
                "application/octet-stream", offset);
            offset += n;
            // Example: after 3 MiB of a 12 MiB file the status reads 25%.
            c.getSharedPreferences("settings", 0).edit().putString("status", "Syncing capture " +
                (offset * 100 / f.length()) + "%").apply();
          }
        }
        if (stopped(c, cancel, o, d)) return;
        done = Backup.json(o, apiOrigin, "/uploads/" + uid + "/complete", "POST", new JSONObject());
      }
      if (meta.has("uri"))
        PhoneLibrary.linked(c, Uri.parse(meta.getString("uri")),
            done.optString("id"), meta.getString("sha"));
      // The gallery entry is recorded in backed-up.db under its URI, modification time and size
      // joined by colons; INSERT OR IGNORE leaves an existing row unchanged.
      if (meta.has("uri")) try (Cursor query = c.getContentResolver().query(
          Uri.parse(meta.getString("uri")), new String[] {
              MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE },
          null, null, null)) {
        if (query != null && query.moveToFirst())
          try (SQLiteDatabase db = c.openOrCreateDatabase("backed-up.db", 0, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS done(asset TEXT PRIMARY KEY)");
            db.execSQL("INSERT OR IGNORE INTO done VALUES(?)", new Object[] {
                meta.getString("uri") + ":" + query.getLong(0) + ":" + query.getLong(1) });
          }
      }
      // With a gallery copy, the private file and record are deleted; without one, the file is
      // kept as ".original" with its record so local still lists it.
      if (meta.has("uri")) f.delete(); else if (!f.renameTo(file(c, id, ".original")))
        throw new IOException("Could not retain local original");
      if (meta.has("uri")) m.delete();
      c.getSharedPreferences("settings", 0).edit().putString("status",
          "Capture synced to OneStop").putLong("lastSuccess", System.currentTimeMillis()).apply();
    }
  }
}
