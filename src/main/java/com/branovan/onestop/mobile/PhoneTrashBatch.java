/*
 * Checks which requested phone media items are really in MediaStore Trash and calls
 * PhoneLibrary.cancelCapture for each one that is. selection turns 1 to 500 ids into distinct
 * URIs, and confirmed reports only the URIs that pass the check.
 */
package com.branovan.onestop.mobile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import privatecloud.onestop.camera.PhoneLibrary;

final class PhoneTrashBatch {
    static List<Uri> selection(JSONArray ids) throws Exception {
        if (ids.length() < 1 || ids.length() > 500) {
            throw new IOException("Choose between 1 and 500 phone items per Trash request.");
        }
        // The LinkedHashSet drops repeated URIs but keeps the request order, so each item is
        // checked once.
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        for (int index = 0; index < ids.length(); index++) {
            uris.add(PhoneLibrary.uri(ids.getString(index)));
        }
        return new ArrayList<>(uris);
    }

    static JSONObject confirmed(Context context, List<Uri> uris) throws Exception {
        JSONArray confirmed = new JSONArray();
        boolean cleanupFailed = false;
        for (Uri uri : uris) {
            // Confirm the exact row is in MediaStore Trash before clearing
            // its retained backup copy.
            Bundle trashedOnly = new Bundle();
            // MATCH_INCLUDE makes the query return trashed rows as well as normal ones. That is why
            // IS_TRASHED must still be checked, and an untrashed row with 0 is skipped.
            trashedOnly.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE);
            try (Cursor rows = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.IS_TRASHED}, trashedOnly, null)) {
                if (rows == null || !rows.moveToFirst() || rows.getInt(0) != 1) {
                    continue;
                }
            } catch (Exception ignored) {
                continue;
            }
            confirmed.put(uri.toString());
            try {
                // A cleanup failure still reports the item as trashed, since the move to Trash is
                // already confirmed; it only triggers the warning.
                PhoneLibrary.cancelCapture(context, uri);
            } catch (Exception ignored) {
                cleanupFailed = true;
            }
        }
        JSONObject response = new JSONObject().put("trashed", confirmed);
        if (cleanupFailed) {
            response.put("warning", "Items moved to phone Trash, but some retained backup copies could not be cleared. Server copies were kept.");
        }
        return response;
    }
}
