/*
 * Tracks which phone media items are already linked to a server copy, and lists the phone's photos
 * and videos one page at a time. Links are JSON records in the private "media-links" preferences.
 * Each is keyed by the server origin and device id from "settings" plus the item's content URI,
 * and holds the server id, a content SHA-256 and a modified-time/size revision. serverId trusts a
 * link only while that revision still matches, and verifiedServerId also rehashes the original
 * bytes. find and list both go through serverId, so stale links drop out. beginDelete and
 * endDelete share the Backup.running flag with backups.
 */
package privatecloud.onestop.camera;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneLibrary {
    /**
     * Scopes a link to the current server origin and device id, so switching either hides older
     * links without removing them; missing settings become empty strings. find depends on the
     * exact "origin|deviceId|" prefix built here.
     */
    static String key(Context context, Uri uri) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings.getString("origin", "") + "|" + settings.getString("deviceId", "") + "|" + uri;
    }

    /**
     * Fingerprints the current media row as "dateModified:size"; a failed query or a missing row
     * yields an empty string instead of an exception.
     */
    static String revision(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getLong(0) + ":" + cursor.getLong(1);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Calls with a null or empty server id are ignored, and any failure is swallowed, leaving any
     * earlier link in place; apply writes asynchronously.
     */
    public static void linked(Context context, Uri uri, String serverId, String sha) {
        if (serverId == null || serverId.isEmpty()) return;
        try {
            // The revision is captured now, so a later edit of the item (new modified time or
            // size) makes serverId stop returning this id.
            context.getSharedPreferences("media-links", Context.MODE_PRIVATE).edit().putString(key(context, uri), new JSONObject().put("id", serverId).put("sha", sha).put("revision", revision(context, uri)).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing entry (parsing "" throws), malformed JSON or a changed revision all give an empty
     * string rather than an exception.
     */
    public static String serverId(Context context, Uri uri) {
        try {
            JSONObject link = new JSONObject(context.getSharedPreferences("media-links", Context.MODE_PRIVATE).getString(key(context, uri), ""));
            return link.getString("revision").equals(revision(context, uri)) ? link.getString("id") : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * After the revision check passes, streams the original bytes through SHA-256 in 64 KiB chunks
     * and returns the id only if the lowercase hex digest equals the stored sha. An item that
     * cannot be opened gives an empty string, but read or digest errors propagate.
     */
    public static String verifiedServerId(Context context, Uri uri) throws Exception {
        String serverId = serverId(context, uri);
        if (serverId.isEmpty()) return "";
        // Reread because serverId exposes only the id; this entry parsed successfully a moment
        // earlier.
        JSONObject link = new JSONObject(context.getSharedPreferences("media-links", Context.MODE_PRIVATE).getString(key(context, uri), ""));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = PhotoMetadata.original(context, uri)) {
            if (input == null) return "";
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder sha = new StringBuilder();
        // value & 255 turns the signed byte into 0..255, so -1 prints as "ff"; Locale.ROOT keeps
        // the output independent of the device locale.
        for (byte value : digest.digest()) sha.append(String.format(Locale.ROOT, "%02x", value & 255));
        return sha.toString().equals(link.getString("sha")) ? serverId : "";
    }

    public static Uri uri(String value) throws Exception {
        Uri uri = Uri.parse(value);
        if (!value.matches("content://media/external/(images|video)/media/[0-9]+")) throw new IOException("Invalid phone media item");
        return uri;
    }

    /**
     * Claims the shared flag only when it is currently false, so a delete cannot start while the
     * flag is held; a true result obliges the caller to call endDelete, otherwise the flag stays
     * set and later calls return false.
     */
    public static boolean beginDelete() {
        return Backup.running.compareAndSet(false, true);
    }

    public static void endDelete() {
        // Clears unconditionally, so it belongs only after a successful beginDelete.
        Backup.running.set(false);
    }

    /**
     * Removes every queued capture whose metadata "uri" equals target. Companions go before the
     * .json file, so if a deletion fails the exception leaves the metadata in place and a retry
     * can find the capture again.
     */
    public static void cancelCapture(Context context, Uri target) throws Exception {
        for (File metadata : CaptureQueue.directory(context).listFiles()) {
            if (!metadata.getName().endsWith(".json")) continue;
            JSONObject capture = CaptureQueue.read(metadata);
            if (!target.toString().equals(capture.optString("uri"))) continue;
            // The metadata name without its extension is the base name shared by the companion
            // files.
            String name = metadata.getName().replace(".json", "");
            for (String suffix : new String[]{".ready", ".original", ".part"}) {
                File file = CaptureQueue.file(context, name, suffix);
                if (file.exists() && !file.delete()) throw new IOException("Could not remove queued copy");
            }
            if (!metadata.delete()) throw new IOException("Could not clear queued capture metadata");
        }
    }

    /**
     * Reverse lookup from a server id: scans links for the current origin and device, keeps those
     * whose stored id matches, then rechecks each through serverId so items changed since linking
     * drop out. Malformed keys or values are skipped one by one; the result may be an empty items
     * array.
     */
    public static JSONObject find(Context context, String serverId) throws Exception {
        // An empty Uri yields just the "origin|deviceId|" prefix that every current key starts
        // with.
        String filter = key(context, Uri.parse(""));
        JSONArray items = new JSONArray();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("media-links", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!entry.getKey().startsWith(filter)) continue;
            try {
                if (!serverId.equals(new JSONObject(String.valueOf(entry.getValue())).optString("id"))) continue;
                // uri() validates the remainder of the key, so unexpected URIs throw and are
                // skipped by the catch.
                Uri uri = uri(entry.getKey().substring(filter.length()));
                if (!serverId.equals(serverId(context, uri))) continue;
                items.put(new JSONObject().put("uri", uri.toString()).put("serverId", serverId).put("type", uri.toString().contains("/video/") ? "video" : "photo"));
            } catch (Exception ignored) {
            }
        }
        return new JSONObject().put("items", items);
    }

    /**
     * Returns up to 40 of the newest images and videos from offset, plus a "more" flag. A
     * collection is read only with full media permission or, on API 34+, the partial user-selected
     * permission. Only the returned page gets thumbnails.
     */
    public static JSONObject list(Context context, int offset) throws Exception {
        // Caps offset, which bounds how many rows each collection loads below.
        if (offset < 0 || offset > 100000) throw new IOException("Invalid library offset");
        List<JSONObject> photos = new ArrayList<>();
        Uri[] collections = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (Uri collection : collections) {
            boolean videos = collection.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // Before API 33 one storage permission covers both collections; from 33 images and
            // videos need separate permissions.
            String permission = Build.VERSION.SDK_INT >= 33 ? (videos ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_IMAGES) : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 34 || context.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED)) continue;
            String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.Media.DATE_TAKEN, MediaStore.MediaColumns.MIME_TYPE};
            try (Cursor cursor = context.getContentResolver().query(collection, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC")) {
                if (cursor == null) continue;
                int loaded = 0;
                // Loads at most offset + 41 rows per collection. One collection alone may fill the
                // merged page, so each needs offset + 40 rows, and the extra row reveals "more".
                // With offset 40, each contributes up to 81 rows and merged indices 40..79 form
                // the page.
                while (cursor.moveToNext() && loaded++ < offset + 41) {
                    Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                    // DATE_ADDED is in seconds, so it is scaled to milliseconds; serverId is
                    // resolved for every loaded row, not only the page.
                    photos.add(new JSONObject().put("uri", uri.toString()).put("name", cursor.getString(1)).put("date", cursor.getLong(2) * 1000).put("type", videos ? "video" : "photo").put("mime_type", cursor.getString(4)).put("serverId", serverId(context, uri)));
                }
            }
        }
        // Each cursor was ordered separately, so the merge is re-sorted; the sort is stable, so
        // equal dates keep images ahead of videos.
        Collections.sort(photos, (left, right) -> Long.compare(right.optLong("date"), left.optLong("date")));
        JSONArray page = new JSONArray();
        // An offset past the end of the merged list yields an empty page.
        for (int i = offset; i < Math.min(photos.size(), offset + 40); i += 1) {
            JSONObject item = photos.get(i);
            try {
                Bitmap thumbnail = null;
                if (Build.VERSION.SDK_INT >= 29) {
                    thumbnail = context.getContentResolver().loadThumbnail(Uri.parse(item.getString("uri")), new Size(240, 240), null);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Older versions decode the item at 1/16 of each dimension, e.g. 4000x3000
                    // becomes about 250x187.
                    options.inSampleSize = 16;
                    try (InputStream source = context.getContentResolver().openInputStream(Uri.parse(item.getString("uri")))) {
                        thumbnail = BitmapFactory.decodeStream(source, null, options);
                    }
                }
                if (thumbnail != null) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, output);
                    // Only the JPEG bytes are kept, so the bitmap is recycled right after
                    // compression.
                    thumbnail.recycle();
                    // A thumbnail failure leaves the item in the page without this field.
                    item.put("thumbnail", "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                }
            } catch (Exception ignored) {
            }
            page.put(item);
        }
        // True when any loaded row lies beyond this page, which the extra row per collection makes
        // visible.
        return new JSONObject().put("items", page).put("more", photos.size() > offset + 40);
    }
}
