/*
 * Test stand-in for the phone's Contacts provider: one contact with a phone, an email and a photo.
 */
package com.branovan.onestop.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;

/**
 * Answers each query from the URI path alone and ignores the selection, arguments and sort order
 * that the real Contacts provider applies; insert, update and delete change nothing and return
 * null or zero.
 */
public final class TestContacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(projection);
        if (uri.getPath().equals("/contacts")) rows.addRow(new Object[]{1, "Ada Lovelace"});
        else if (uri.getPath().equals("/data")) {
            rows.addRow(new Object[]{1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+44 20 1234", ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null});
            rows.addRow(new Object[]{1, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.org", 0, null});
        } else if (uri.getPath().equals("/contacts/1/photo")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            rows.addRow(new Object[]{png.toByteArray()});
        }
        return rows;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
