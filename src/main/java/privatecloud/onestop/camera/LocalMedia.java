/*
 * Serves local media to a WebView as WebResourceResponse objects. It can return a JPEG poster
 * frame of a video, or the bytes of a gallery item or an exported capture with support for HTTP
 * byte ranges. Both open and openCapture work out a source stream, the object that owns it, and
 * its length, then pass them to stream. stream uses MediaRanges.parse to choose status 200, 206 or
 * 416 and sets the matching headers.
 */
package privatecloud.onestop.camera;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class LocalMedia {
	public static WebResourceResponse poster(Context context, String uriText, String id) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame = null;
		try {
			// A non-empty URI selects a gallery item; otherwise the exported capture file for id
			// is read.
			if (uriText != null && !uriText.isEmpty()) retriever.setDataSource(context, PhoneLibrary.uri(uriText));
			else retriever.setDataSource(CaptureQueue.exportFile(context, id).getPath());
			// OPTION_CLOSEST asks for the exact frame at time zero; from API 27 it is scaled to
			// fit within 960 by 960, while older levels return the full-size frame.
			frame = Build.VERSION.SDK_INT >= 27
					? retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST, 960, 960)
					: retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
			if (frame == null) throw new IOException("No video preview available");
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 88, jpeg);
			Map<String, String> headers = new HashMap<>();
			headers.put("Cache-Control", "no-store");
			return new WebResourceResponse("image/jpeg", null, 200, "OK", headers,
					new ByteArrayInputStream(jpeg.toByteArray()));
		} finally {
			// The JPEG bytes are already copied into the response, so the frame can be recycled;
			// the retriever is released on every path, including the no-frame error.
			if (frame != null) frame.recycle();
			retriever.release();
		}
	}

	public static WebResourceResponse open(Context context, String uriText, String range) throws Exception {
		Uri uri = PhoneLibrary.uri(uriText);
		AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
		if (descriptor == null) throw new IOException("Photo unavailable");
		long length = descriptor.getLength();
		// A negative getLength means the descriptor has no fixed length, so the file's size minus
		// the start offset is used; a stat size of 5000 with offset 0 gives 5000. If the size is
		// below the offset, the length stays negative and stream leaves out the range headers.
		if (length < 0) {
			long fileLength = descriptor.getParcelFileDescriptor().getStatSize();
			if (fileLength >= descriptor.getStartOffset()) length = fileLength - descriptor.getStartOffset();
		}
		try {
			return stream(descriptor.createInputStream(), descriptor, length,
					context.getContentResolver().getType(uri), range);
		} catch (Exception e) {
			descriptor.close();
			throw e;
		}
	}

	public static WebResourceResponse openCapture(Context context, String id, String range) throws Exception {
		File file = CaptureQueue.exportFile(context, id);
		// The content type comes from the capture's metadata "mime" field; getString throws if
		// that field is absent.
		String mime = CaptureQueue.read(CaptureQueue.file(context, id, ".json")).getString("mime");
		FileInputStream input = new FileInputStream(file);
		// The file stream is its own owner, so there is just one object to close, also on an error.
		try {
			return stream(input, input, file.length(), mime, range);
		} catch (Exception e) {
			input.close();
			throw e;
		}
	}

	private static WebResourceResponse stream(InputStream input, Closeable owner, long length,
			String contentType, String range) throws Exception {
		MediaRanges ranges = MediaRanges.parse(length, range);

		Map<String, String> headers = new HashMap<>();
		headers.put("Cache-Control", "no-store");
		// Range and length headers are sent only when the total length is known; Content-Length is
		// the size of the selected span, not the whole file.
		if (length >= 0) {
			headers.put("Accept-Ranges", "bytes");
			headers.put("Content-Length", Long.toString(ranges.length));
		}
		if (ranges.status == 416) {
			// No body is served on 416, so the input is closed along with its owner when that is a
			// separate object; the nested finally closes the owner even if closing the input
			// throws.
			try { input.close(); } finally { if (owner != input) owner.close(); }
			headers.put("Content-Range", "bytes */" + length);
			return new WebResourceResponse("text/plain", "UTF-8", 416, "Range Not Satisfiable", headers,
					new ByteArrayInputStream(new byte[0]));
		}
		if (ranges.status == 206)
			headers.put("Content-Range", "bytes " + ranges.start + "-" + (ranges.start + ranges.length - 1) + "/" + length);
		if (contentType == null) contentType = "application/octet-stream";
		return new WebResourceResponse(contentType, null, ranges.status, ranges.status == 206 ? "Partial Content" : "OK",
				headers, ranges.open(input, owner));
	}
}
