/*
 * Moves a queued capture's files into an app-private "capture-trash" folder, lists what is there,
 * and restores captures to the queue. A capture is a set of up to four sibling files named by its
 * identifier plus a suffix, located through CaptureQueue.file. Move and restore rename them into
 * or out of a subdirectory named by the identifier. Both run between PhoneLibrary.beginDelete and
 * endDelete, and refuse to start when beginDelete returns false.
 */
package privatecloud.onestop.camera;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureTrash {
	/**
	 * Each capture file ends in one of these suffixes; move and restore walk them in this order
	 * and skip any that are absent.
	 */
	private static final String[] SUFFIXES = { ".ready", ".original", ".part", ".json" };

	private static File root(Context context) {
		File directory = new File(context.getFilesDir(), "capture-trash");
		// The mkdirs result is ignored, so an existing folder is fine and callers never need to
		// create it first.
		directory.mkdirs();
		return directory;
	}

	public static JSONObject move(Context context, String rawIdentifier) throws Exception {
		// Every path below is built from the identifier returned by CaptureQueue.identifier, never
		// from the raw input.
		String captureId = CaptureQueue.identifier(rawIdentifier);
		// The try begins only after beginDelete succeeds, so endDelete runs exactly once for each
		// successful begin.
		if (!PhoneLibrary.beginDelete()) throw new IOException("Backup is running. Wait for it to finish, then retry.");
		try {
			File metadata = CaptureQueue.file(context, captureId, ".json");
			// Records with a non-empty "uri" are refused here; the message sends the user to
			// Android Trash for those.
			if (!CaptureQueue.read(metadata).optString("uri").isEmpty())
				throw new IOException("Use Android Trash for the phone gallery copy.");
			File destination = new File(root(context), captureId);
			// An existing trash entry is rejected rather than merged, so a second move cannot
			// overwrite earlier files.
			if (destination.exists()) throw new IOException("This capture is already in Camera Trash.");
			if (!destination.mkdir()) throw new IOException("Could not create Camera Trash.");
			List<String> moved = new ArrayList<>();
			try {
				for (String suffix : SUFFIXES) {
					File source = CaptureQueue.file(context, captureId, suffix);
					if (!source.exists()) continue;
					if (!source.renameTo(new File(destination, captureId + suffix)))
						throw new IOException("Could not move capture to Trash.");
					moved.add(suffix);
				}
			} catch (Exception e) {
				for (String suffix : moved)
					new File(destination, captureId + suffix).renameTo(CaptureQueue.file(context, captureId, suffix));
				destination.delete();
				throw e;
			}
			return new JSONObject().put("deleted", true).put("captureId", captureId).put("recoverable", true);
		} finally { PhoneLibrary.endDelete(); }
	}

	public static JSONObject list(Context context) throws Exception {
		JSONArray items = new JSONArray();
		File[] directories = root(context).listFiles();
		if (directories != null) {
			for (File directory : directories) {
				// Only subdirectories with 36-character names made of lowercase hex digits and
				// hyphens are listed; stray files and other names are skipped.
				if (!directory.isDirectory() || !directory.getName().matches("[a-f0-9-]{36}")) continue;
				File metadata = new File(directory, directory.getName() + ".json");
				// When no metadata was moved into the trash, the queue's copy is read instead;
				// entries with metadata in neither place are left out.
				if (!metadata.exists()) metadata = CaptureQueue.file(context, directory.getName(), ".json");
				if (!metadata.exists()) continue;
				JSONObject record = CaptureQueue.read(metadata);
				items.put(new JSONObject().put("captureId", directory.getName()).put("name", record.optString("name", "Camera capture")));
			}
		}
		return new JSONObject().put("items", items);
	}

	public static JSONObject restore(Context context, String rawIdentifier) throws Exception {
		String captureId = CaptureQueue.identifier(rawIdentifier);
		if (!PhoneLibrary.beginDelete()) throw new IOException("Backup is running. Wait for it to finish, then retry.");
		try {
			File source = new File(root(context), captureId);
			if (!source.isDirectory()) throw new IOException("Capture is not in Camera Trash.");
			// All conflicts are checked before any rename, so restoring over an existing capture
			// fails with nothing moved.
			for (String suffix : SUFFIXES) {
				if (new File(source, captureId + suffix).exists() && CaptureQueue.file(context, captureId, suffix).exists())
					throw new IOException("A capture with this identifier already exists. Nothing was overwritten.");
			}
			for (String suffix : SUFFIXES) {
				File staged = new File(source, captureId + suffix);
				// A failed rename stops the loop: files already renamed stay restored and the rest
				// remain in the trash folder, as the message says.
				if (staged.exists() && !staged.renameTo(CaptureQueue.file(context, captureId, suffix)))
					throw new IOException("Could not restore all files. Remaining files are retained in Camera Trash.");
			}
			// The delete removes the folder only if it is empty, and its result is ignored.
			source.delete();
			return new JSONObject().put("restored", true);
		} finally { PhoneLibrary.endDelete(); }
	}
}
