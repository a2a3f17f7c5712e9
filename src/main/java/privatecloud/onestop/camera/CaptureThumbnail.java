/*
 * Builds small, upright Bitmap previews of captures from a byte array, a file or a content URI.
 * The exact type "video" takes a frame at time zero, scaled to fit 160 pixels. Any other type is
 * decoded as a photo. For photos, the embedded EXIF thumbnail is used when it decodes; otherwise
 * the full image is decoded with a sample size that keeps its longest side near 320 pixels. The
 * EXIF orientation is then applied. Each public read hands photo one already open stream plus an
 * Open factory that reopens the same source, because EXIF parsing and pixel decoding each need a
 * fresh stream from the start.
 */
package privatecloud.onestop.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class CaptureThumbnail {
	static Bitmap read(byte[] bytes) throws Exception {
		// The first stream is spent on the bounds pass; the lambda builds new streams over the
		// same array for the EXIF read and the final decode.
		return photo(new ByteArrayInputStream(bytes), () -> new ByteArrayInputStream(bytes));
	}

	static Bitmap read(File file, String mime) throws Exception {
		// Only the exact string "video" picks the retriever path, so a value such as "video/mp4"
		// would go to the photo decoder.
		if (mime.equals("video")) {
			MediaMetadataRetriever metadata = new MediaMetadataRetriever();
			try {
				metadata.setDataSource(file.getPath());
				return videoFrame(metadata);
			} finally {
				// Releasing in finally frees the retriever's native resources even when extracting
				// the frame throws.
				metadata.release();
			}
		}
		try (InputStream input = new FileInputStream(file)) {
			return photo(input, () -> new FileInputStream(file));
		}
	}

	static Bitmap read(Context context, Uri uri, String type) throws Exception {
		if (type.equals("video")) {
			MediaMetadataRetriever metadata = new MediaMetadataRetriever();
			try {
				metadata.setDataSource(context, uri);
				return videoFrame(metadata);
			} finally {
				metadata.release();
			}
		}
		// If the resolver returns null, photo returns null at once without reading EXIF.
		try (InputStream input = context.getContentResolver().openInputStream(uri)) {
			return photo(input, () -> context.getContentResolver().openInputStream(uri));
		}
	}

	private static Bitmap videoFrame(MediaMetadataRetriever metadata) {
		// From API 27 the retriever scales the frame to fit within 160 by 160 itself; older levels
		// scale by hand below.
		if (Build.VERSION.SDK_INT >= 27) {
			return metadata.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 160, 160);
		}
		Bitmap frame = metadata.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		if (frame == null) return null;
		// The scale never exceeds 1, so small frames are not enlarged; a 1920x1080 frame gets
		// 160/1920 and becomes 160x90, and Math.max(1, …) keeps a 4000x10 frame at least 1 pixel
		// tall.
		float scale = Math.min(1f, 160f / Math.max(frame.getWidth(), frame.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(frame,
				Math.max(1, Math.round(frame.getWidth() * scale)), Math.max(1, Math.round(frame.getHeight() * scale)), true);
		// createScaledBitmap can return the same instance when the size is unchanged, so the
		// source is recycled only when a new bitmap was made.
		if (scaled != frame) frame.recycle();
		return scaled;
	}

	/**
	 * The empty stream is consumed only by the full-image bounds pass; every other read comes from
	 * open.
	 */
	private static Bitmap photo(InputStream empty, Open open) throws Exception {
		if (empty == null) return null;
		byte[] jpeg = null;
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// Prefer the embedded EXIF thumbnail; fall back to decoding the full image below.
		try (InputStream input = open.get()) {
			// Only IOException is swallowed, leaving orientation normal and jpeg null so the full
			// decode runs; other exceptions from open or ExifInterface propagate.
			ExifInterface exif = new ExifInterface(input);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			jpeg = exif.getThumbnail();
		} catch (IOException ignored) {}

		Bitmap bitmap = null;
		if (jpeg != null) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample doubles until the longest side divided by it is at most 320: for 4032
			// pixels, 4032/8 is 504 and 4032/16 is 252, so 16 is used, while a 160x120 thumbnail
			// stays at 1.
			options.inSampleSize = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 320) options.inSampleSize *= 2;
			bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		}
		// Reached when there is no EXIF thumbnail or it failed to decode.
		if (bitmap == null) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(empty, null, bounds);
			// Data that gives no positive size is not an image this decoder can read, so null is
			// returned before any pixel decode.
			if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 320) options.inSampleSize *= 2;
			// The first stream has already been read to its end for bounds, so pixels are decoded
			// from a freshly opened one.
			try (InputStream input = open.get()) {
				bitmap = BitmapFactory.decodeStream(input, null, options);
			}
			if (bitmap == null) return null;
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
		case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
		case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
		// Normal and unrecognised orientations return the decoded bitmap as is, without copying
		// it.
		default: return bitmap;
		}
		// The filtered copy applies the rotation or mirror; the original is recycled only when
		// createBitmap returned a different object.
		Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (oriented != bitmap) bitmap.recycle();
		return oriented;
	}

	/**
	 * A factory that reopens the same source from the start; it may throw any exception.
	 */
	private interface Open { InputStream get() throws Exception; }
}
