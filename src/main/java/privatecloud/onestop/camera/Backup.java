/*
 * Backs up phone photos and videos to a paired server through a JSON HTTP API with resumable
 * chunked uploads, keeping the pairing token in the "settings" preferences encrypted with an
 * Android Keystore AES-GCM key. run is the entry point. It reads the origin and token, checks the
 * network and calls CaptureQueue.sync, then walks the image and video collections oldest first.
 * For each eligible file it stages a hashed copy in the cache, opens an upload session, PUTs the
 * missing chunks through request, completes the session and records the asset key in SQLite so
 * later passes skip it. saveToken must have run before token can succeed.
 */
package privatecloud.onestop.camera;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

class Backup {
  /**
   * Process-wide guard that lets only one pass run at a time; a second caller returns at once
   * instead of waiting.
   */
  static final AtomicBoolean running = new AtomicBoolean(false);

  static String normalizeOrigin(String input) throws Exception {
    return ServerAddress.normalize(input);
  }

  static void validateOrigin(String origin) throws Exception {
    ServerAddress.validate(origin);
  }

  /**
   * Fetches the AES key under alias "onestop-camera" and generates it on first use. Both saveToken
   * and token depend on this alias, so tokens saved under one alias cannot be read under another.
   */
  static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // load(null) must run before the AndroidKeyStore provider can be queried.
    store.load(null);
    if (!store.containsAlias("onestop-camera")) {
      KeyGenerator gen = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
      );
      gen.init(
        new KeyGenParameterSpec.Builder(
          "onestop-camera",
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build()
      );
      gen.generateKey();
    }
    return (SecretKey) store.getKey("onestop-camera", null);
  }

  /**
   * Stores the value as "base64(iv):base64(ciphertext)" under "secret". The cipher picks a fresh
   * IV on each init, and commit() writes synchronously, so the token is on disk before this
   * returns.
   */
  static void saveToken(Context context, String token) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(token.getBytes("UTF-8"));
    String value =
      Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
      ":" +
      Base64.encodeToString(encrypted, Base64.NO_WRAP);
    context
      .getSharedPreferences("settings", Context.MODE_PRIVATE)
      .edit()
      .putString("secret", value)
      .commit();
  }

  static String token(Context context) throws Exception {
    String stored = context
      .getSharedPreferences("settings", Context.MODE_PRIVATE)
      .getString("secret", "");
    // Base64 never contains ':', so a valid value splits into exactly two parts; the "" default
    // splits into one and gives the pairing error.
    String[] parts = stored.split(":");
    if (parts.length != 2)
      throw new Exception("Pair the phone again");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A wrong key or an altered value makes doFinal throw, because GCM verifies the 128-bit tag.
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT))
    );
    return new String(
      cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)),
      "UTF-8"
    );
  }

  /**
   * Passes an offset of -1 so no Upload-Offset header is sent; a null body sends no request body.
   */
  static JSONObject json(
    String origin,
    String token,
    String path,
    String method,
    JSONObject body
  ) throws Exception {
    return request(
      origin,
      token,
      path,
      method,
      body == null ? null : body.toString().getBytes("UTF-8"),
      "application/json",
      -1
    );
  }

  /**
   * Sends a single HTTP call to origin + "/api/native" + path and parses the reply as a JSON
   * object. An empty token omits the Authorization header. A status outside 2xx throws an
   * IOException carrying the server's "error" field or "Server returned N".
   */
  static JSONObject request(
    String origin,
    String token,
    String path,
    String method,
    byte[] body,
    String contentType,
    long offset
  ) throws Exception {
    // Validated on every call, so json and the chunk PUTs apply the same origin check as run.
    ServerAddress.validate(origin);
    HttpURLConnection connection = (HttpURLConnection) new URL(
      origin + "/api/native" + path
    ).openConnection();
    // Redirects are not followed, so a 3xx reply ends up in the non-2xx error branch below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(30000);
    connection.setReadTimeout(90000);
    connection.setRequestMethod(method);
    if (!token.isEmpty())
      connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Content-Type", contentType);
    if (offset >= 0)
      connection.setRequestProperty("Upload-Offset", Long.toString(offset));
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
      }
      int status = connection.getResponseCode();
      // getInputStream throws on error statuses, so the error stream is read instead; it can be
      // null, which leaves the output empty.
      try (
        InputStream stream = status < 400
          ? connection.getInputStream()
          : connection.getErrorStream()
      ) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (stream != null) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = stream.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            // The check runs after each 4096-byte write and stops reading once more than 1048576
            // bytes are buffered.
            if (output.size() > 1048576)
              throw new IOException("Invalid server response");
          }
        }
        // An empty body reads as an empty object; a non-JSON body throws only on a 2xx status, so
        // an error status keeps its own message.
        JSONObject response;
        try {
          response = new JSONObject(output.size() == 0 ? "{}" : output.toString("UTF-8"));
        } catch (JSONException e) {
          if (status >= 200 && status < 300) throw e;
          response = new JSONObject();
        }
        if (status < 200 || status >= 300)
          throw new IOException(
            response.optString("error", "Server returned " + status)
          );
        return response;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns quietly when another pass is active, no origin is set or "enabled" is false, and
   * throws when the network is unsuitable or a step fails. Assets already recorded stay recorded,
   * so the next pass picks up where this one stopped.
   */
  static void run(Context context, AtomicBoolean cancelled) throws Exception {
    if (!running.compareAndSet(false, true)) return;
    try {
      String origin = context
        .getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("origin", "");
      if (
        origin.isEmpty() ||
        !context
          .getSharedPreferences("settings", Context.MODE_PRIVATE)
          .getBoolean("enabled", true)
      )
        return;
      // Read before the network check, so an unpaired phone fails with the pairing message.
      String token = token(context);
      validateOrigin(origin);
      ConnectivityManager manager = context.getSystemService(
        ConnectivityManager.class
      );
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(
        manager.getActiveNetwork()
      );
      // "wifi" defaults to true, so metered networks are refused unless that setting is off; with
      // no active network the capabilities are null and the same error follows.
      if (
        capabilities == null ||
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
        (context
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("wifi", true) &&
          manager.isActiveNetworkMetered())
      )
        throw new IOException("Waiting for the selected network");
      // Runs before any permission check, so it happens even when no media permission is granted.
      CaptureQueue.sync(context, origin, token, cancelled);
      // Deletes staged copies left behind by a pass that ended before its finally block ran; only
      // files with the upload prefix are touched.
      for (File file : context.getCacheDir().listFiles())
        if (file.getName().startsWith("onestop-upload-")) file.delete();
      try (
        SQLiteDatabase db = context.openOrCreateDatabase(
          "backed-up.db",
          Context.MODE_PRIVATE,
          null
        )
      ) {
        // The key includes the modification time and size, so an edited file gets a new key and is
        // uploaded again.
        db.execSQL(
          "CREATE TABLE IF NOT EXISTS done(asset TEXT PRIMARY KEY)"
        );
        int added = 0;
        boolean permissions = false;
        Uri[] collections = new Uri[] {
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        };
        for (Uri collection : collections) {
          // From API 33, images and videos each need their own READ_MEDIA permission; before that,
          // READ_EXTERNAL_STORAGE covers both.
          String permission =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              ? collection.equals(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                ? android.Manifest.permission.READ_MEDIA_IMAGES
                : android.Manifest.permission.READ_MEDIA_VIDEO
              : android.Manifest.permission.READ_EXTERNAL_STORAGE;
          // On API 34 and later, partial access through READ_MEDIA_VISUAL_USER_SELECTED also
          // counts.
          if (
            context.checkSelfPermission(permission) !=
            PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < 34 ||
              context.checkSelfPermission(
                android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
              ) !=
              PackageManager.PERMISSION_GRANTED)
          )
            continue;
          permissions = true;
          // The columns are read by index below. Index 4 holds the relative path on API 29 and
          // later and the full _data path before that, so the DCIM checks test both a leading
          // "DCIM/" and an embedded "/DCIM/".
          String[] columns = new String[] {
            "_id",
            "_display_name",
            "_size",
            "date_modified",
            Build.VERSION.SDK_INT >= 29
              ? "relative_path"
              : "_data",
          };
          try (Cursor cursor = context
            .getContentResolver()
            .query(collection, columns, null, null, "date_modified ASC")) {
            if (cursor == null) continue;
            while (cursor.moveToNext()) {
              // Cancelling, disabling backup or changing the origin ends the pass silently, before
              // lastSuccess is written.
              if (
                cancelled.get() ||
                !context
                  .getSharedPreferences("settings", Context.MODE_PRIVATE)
                  .getBoolean("enabled", true) ||
                !origin.equals(
                  context
                    .getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getString("origin", "")
                )
              )
                return;
              String relativePath = cursor.getString(4);
              // Skip the app's own capture folder
              if (
                relativePath != null &&
                (relativePath.startsWith("DCIM/OneStop") ||
                  relativePath.contains("/DCIM/OneStop"))
              )
                continue;
              // Unless "allFolders" is set, only files in DCIM are backed up, and a null path is
              // skipped too.
              if (
                !context
                  .getSharedPreferences("settings", Context.MODE_PRIVATE)
                  .getBoolean("allFolders", false) &&
                (relativePath == null ||
                  (!relativePath.startsWith("DCIM/") &&
                    !relativePath.contains("/DCIM/")))
              )
                continue;
              long id = cursor.getLong(0);
              long size = cursor.getLong(2);
              // For example, id 42 modified at 1700000000 with 5000 bytes gives the collection URI
              // followed by "/42:1700000000:5000".
              String asset =
                collection +
                "/" +
                id +
                ":" +
                cursor.getLong(3) +
                ":" +
                size;
              try (
                Cursor seen = db.rawQuery(
                  "SELECT asset FROM done WHERE asset=?",
                  new String[] { asset }
                )
              ) {
                if (seen.moveToFirst()) continue;
              }
              // Exactly 2147483648 bytes is still allowed. A larger file throws, which ends the
              // whole pass at this file.
              if (size > 2147483648L)
                throw new IOException(
                  "A camera file exceeds the 2 GB upload limit"
                );
              // Uploading from a staged copy means the hash, the size check and the chunk reads
              // all see the same bytes.
              File upload = File.createTempFile(
                "onestop-upload-",
                ".bin",
                context.getCacheDir()
              );
              try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (
                  InputStream input = PhotoMetadata.original(
                    context,
                    ContentUris.withAppendedId(collection, id)
                  );
                  FileOutputStream output = new FileOutputStream(
                    upload
                  )
                ) {
                  // The file is skipped without being recorded, so the next pass tries it again.
                  if (input == null) continue;
                  byte[] buffer = new byte[65536];
                  int read;
                  while ((read = input.read(buffer)) >= 0) {
                    if (
                      cancelled.get() ||
                      !context
                        .getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getBoolean("enabled", true) ||
                      !origin.equals(
                        context
                          .getSharedPreferences("settings", Context.MODE_PRIVATE)
                          .getString("origin", "")
                      )
                    )
                      return;
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                  }
                }
                // A length that differs from MediaStore's _size is treated as a file still being
                // written.
                if (upload.length() != size)
                  throw new IOException(
                    "Camera file changed; retrying later"
                  );
                StringBuilder hash = new StringBuilder();
                // value & 255 maps signed bytes to 0–255, so -1 prints as "ff"; the 32-byte digest
                // gives 64 hex characters.
                for (byte value : digest.digest())
                  hash.append(String.format(Locale.ROOT, "%02x", value & 255));
                String name = cursor.getString(1);
                if (name == null) name = "camera-" + id;
                // For example, "a:b. " becomes "a_b. " and then "a_b" once the trailing dots and
                // spaces are stripped. The id prefix below keeps folder names distinct when
                // display names match.
                name = name
                  .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                  .replaceAll("[. ]+$", "");
                if (name.length() > 180)
                  name = name.substring(0, 180);
                String folder = "camera-" + id + "-" + name;
                JSONObject session = json(
                  origin,
                  token,
                  "/uploads",
                  "POST",
                  new JSONObject()
                    .put("path", folder)
                    .put("total", size)
                    .put("sha256", hash.toString())
                    .put("assetKey", asset)
                );
                // Unless the session is already complete, the server returns uploadId, the offset
                // it already holds and the chunk size to use, which lets an interrupted upload
                // resume.
                if (!session.optBoolean("complete")) {
                  String uploadId = session.getString("uploadId");
                  long offset = session.getLong("offset");
                  int chunkSize = session.getInt("chunkSize");
                  try (
                    RandomAccessFile input = new RandomAccessFile(upload, "r")
                  ) {
                    // With size 10000000, offset 4194304 and chunkSize 4194304, the loop sends
                    // chunks of 4194304 and then 1611392 bytes.
                    input.seek(offset);
                    long position = offset;
                    while (position < size) {
                      if (
                        cancelled.get() ||
                        !context
                          .getSharedPreferences("settings", Context.MODE_PRIVATE)
                          .getBoolean("enabled", true) ||
                        !origin.equals(
                          context
                            .getSharedPreferences(
                              "settings",
                              Context.MODE_PRIVATE
                            )
                            .getString("origin", "")
                        )
                      )
                        return;
                      byte[] chunk = new byte[
                        (int) Math.min(
                          chunkSize,
                          size - position
                        )
                      ];
                      input.readFully(chunk);
                      // Each PUT carries its start position; a non-2xx reply throws and ends the
                      // pass.
                      request(
                        origin,
                        token,
                        "/uploads/" + uploadId,
                        "PUT",
                        chunk,
                        "application/octet-stream",
                        position
                      );
                      position += chunk.length;
                    }
                  }
                  // Checked once more so a stopped pass never calls complete.
                  if (
                    cancelled.get() ||
                    !context
                      .getSharedPreferences("settings", Context.MODE_PRIVATE)
                      .getBoolean("enabled", true) ||
                    !origin.equals(
                      context
                        .getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getString("origin", "")
                    )
                  )
                    return;
                  // The complete reply replaces session, so its "id" is what gets linked below.
                  session = json(
                    origin,
                    token,
                    "/uploads/" + uploadId + "/complete",
                    "POST",
                    new JSONObject()
                  );
                }
                PhoneLibrary.linked(
                  context,
                  ContentUris.withAppendedId(collection, id),
                  session.optString("id"),
                  hash.toString()
                );
                // Recorded only after the upload and the link succeed; INSERT OR IGNORE tolerates
                // a key that is already present.
                db.execSQL("INSERT OR IGNORE INTO done VALUES(?)", new Object[] { asset });
                context
                  .getSharedPreferences("settings", Context.MODE_PRIVATE)
                  .edit()
                  .putString(
                    "status",
                    "Backed up " +
                      ++added +
                      " new camera files. Last success: " +
                      new Date()
                  )
                  .apply();
              } finally {
                // Runs on every exit from the try, including the return and continue paths.
                upload.delete();
              }
            }
          }
        }
        // Neither collection was readable, so lastSuccess stays unchanged.
        if (!permissions) {
          context
            .getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit()
            .putString(
              "status",
              "OneStop captures checked. Allow photo access to also back up your other phone photos."
            )
            .apply();
          return;
        }
        context
          .getSharedPreferences("settings", Context.MODE_PRIVATE)
          .edit()
          .putLong("lastSuccess", System.currentTimeMillis())
          .putString(
            "status",
            "Backup check complete. " + added + " new files. " + new Date()
          )
          .apply();
      }
    } finally {
      // Cleared on every exit, exceptions included, so a failed pass never blocks later ones.
      running.set(false);
    }
  }
}
