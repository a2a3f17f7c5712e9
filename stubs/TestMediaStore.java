/*
 * Test stand-in for the phone's MediaStore provider (a device part): image and video rows in an
 * in-memory SQLite table, their bytes in files, inserts refused while full, and trash requests answered with a PendingIntent
 * for the confirmation the system would show.
 */
package com.branovan.onestop.mobile;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/**
 * Query, update and delete ignore the caller's selection and arguments and filter only by the kind
 * segment and optional id in the path, whereas the real MediaStore applies them.
 */
public final class TestMediaStore extends ContentProvider {
    SQLiteDatabase db;
    /** A full phone storage refuses new gallery items. */
    boolean full;

    public static TestMediaStore install() { return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY); }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY, kind TEXT, _display_name TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER,"
                + " datetaken INTEGER, mime_type TEXT, relative_path TEXT, width INTEGER, height INTEGER, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a photo or video with its bytes, as the phone's camera app does. */
    public Uri add(Uri collection, String name, String folder, String mime, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("relative_path", folder);
        values.put("mime_type", mime);
        values.put("_size", bytes.length);
        values.put("date_modified", 1_700_000_000L);
        values.put("date_added", 1_700_000_000L);
        Uri uri = insert(collection, values);
        Files.write(file(uri).toPath(), bytes);
        return uri;
    }

    File file(Uri uri) { return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri)); }

    String where(Uri uri) { return uri.getPathSegments().size() > 3 ? "kind=? AND _id=?" : "kind=?"; }

    String[] args(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return uri.getPathSegments().size() > 3 ? new String[]{kind, uri.getPathSegments().get(3)} : new String[]{kind};
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("media", projection, where(uri), args(uri), null, null, sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        if (full) return null;
        values.put("kind", uri.getPathSegments().get(1));
        return ContentUris.withAppendedId(uri, db.insert("media", null, values));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("media", values, where(uri), args(uri));
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return db.delete("media", where(uri), args(uri)); }

    @Override public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) { return row.moveToFirst() ? row.getString(0) : null; }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Every method name gets the same PendingIntent, which wraps an Intent whose action is that
     * name; arg and extras are ignored, and no item is trashed or changed.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        answer.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }
}
