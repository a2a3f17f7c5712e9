/*
 * Collects display metadata for one validated phone media item: MediaStore columns, then EXIF tags
 * and coordinates for images, or the recorded location for videos. Both readers open the item
 * through originalUri, which asks for the unredacted original only when location access is
 * granted. Their failures are ignored, so column data is still returned. Without coordinates, a
 * "Location" message says whether missing permission may explain it.
 */
package privatecloud.onestop.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.InputStream;

import org.json.JSONObject;

public final class PhotoMetadata {
    public static Uri originalUri(Context context, Uri uri) {
        // Without ACCESS_MEDIA_LOCATION on API 29+, location data is redacted; only URIs with the
        // "media" authority are wrapped, others are returned unchanged.
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED && "media".equals(uri.getAuthority())) {
            return MediaStore.setRequireOriginal(uri);
        }
        return uri;
    }

    public static InputStream original(Context context, Uri uri) throws Exception {
        return context.getContentResolver().openInputStream(originalUri(context, uri));
    }

    public static JSONObject read(Context context, String rawUri) throws Exception {
        // Anything but an external image or video item URI throws here, before any query.
        Uri uri = PhoneLibrary.uri(rawUri);
        JSONObject metadata = new JSONObject();
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.Video.Media.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (String column : columns) {
                    int index = cursor.getColumnIndex(column);
                    // Values are stored as strings under their column names; missing or null
                    // columns are left out.
                    if (index >= 0 && !cursor.isNull(index)) metadata.put(column, cursor.getString(index));
                }
            }
        }
        // EXIF is parsed from the original stream, and tags the file lacks are simply absent.
        if (rawUri.contains("/images/")) try (InputStream stream = original(context, uri)) {
            ExifInterface exif = new ExifInterface(stream);
            for (String key : new String[]{ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_ORIENTATION}) {
                String value = exif.getAttribute(key);
                if (value != null) metadata.put(key, value);
            }
            float[] coordinates = new float[2];
            // Latitude and longitude are stored together as one "lat, lon" string under GPS.
            if (exif.getLatLong(coordinates))
                metadata.put("GPS", coordinates[0] + ", " + coordinates[1]);
        } catch (Exception ignored) {
        }
        if (rawUri.contains("/video/")) {
            MediaMetadataRetriever video = new MediaMetadataRetriever();
            try {
                // The location string is stored as returned, unparsed; release in finally frees
                // the retriever even on failure.
                video.setDataSource(context, originalUri(context, uri));
                String location = video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (location != null) metadata.put("GPS", location);
            } catch (Exception ignored) {
            } finally {
                video.release();
            }
        }
        // The permission prompt appears only on API 29+ without access, where coordinates would
        // have been redacted; otherwise the original had none.
        if (!metadata.has("GPS"))
            metadata.put("Location", Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED ? "Allow recorded location access to check the original file" : "No coordinates recorded in this original");
        return metadata;
    }
}
