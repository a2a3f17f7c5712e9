/*
 * Reads the phone's contacts from the Contacts provider and returns them as JSON for import, and
 * also fetches one contact's photo by id on demand. list first queries the Contacts table to
 * create one JSON object per contact id in display-name order. It then walks the Data table and
 * merges phone numbers, emails, organization, postal addresses, websites and notes into those
 * objects through field and address. Both entry points need READ_CONTACTS and otherwise throw an
 * IOException with a message for the user.
 */
package com.branovan.onestop.mobile;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneContacts {
    static boolean permitted(Context context) { return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Null columns become empty strings and values are trimmed, so callers can simply test
     * isEmpty.
     */
    static String value(Cursor cursor, int column) { String found = cursor.getString(column); return found == null ? "" : found.trim(); }
    /**
     * The first value seen for a single-valued field is kept. A later, different value is appended
     * to notes as "name: value" on its own line. Example: mobile A then mobile B leaves
     * mobilePhone at A and adds "mobilePhone: B" to notes. Empty values and exact repeats are
     * ignored.
     */
    static void field(JSONObject contact, String name, String found) throws Exception {
        if (found.isEmpty()) return;
        if (contact.optString(name).isEmpty()) contact.put(name, found);
        else if (!contact.optString(name).equals(found)) contact.put("notes", contact.optString("notes") + (contact.optString("notes").isEmpty() ? "" : "\n") + name + ": " + found);
    }
    /**
     * Appends a labelled entry to a JSON array and creates the array on first use; unlike field,
     * it keeps repeated values.
     */
    static void address(JSONObject contact, String name, String label, String found) throws Exception {
        if (found.isEmpty()) return;
        JSONArray array = contact.optJSONArray(name);
        if (array == null) { array = new JSONArray(); contact.put(name, array); }
        array.put(new JSONObject().put("label", label).put("value", found));
    }
    static JSONObject photo(Context context, String id) throws Exception {
        // The id must be 1 to 20 digits before Long.parseLong sees it. A 20-digit value above
        // Long.MAX_VALUE still makes parseLong throw NumberFormatException.
        if (!permitted(context) || !id.matches("[0-9]{1,20}")) throw new IOException("Contact access unavailable");
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        // The false argument asks for the thumbnail instead of preferring the high-resolution
        // photo.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, false)) {
            // A contact with no photo, or with an image that cannot be decoded, gives an empty
            // object instead of an error.
            if (in == null) return new JSONObject();
            Bitmap original = BitmapFactory.decodeStream(in);
            if (original == null) return new JSONObject();
            int width = original.getWidth(), height = original.getHeight();
            // Downscale so the longest edge is at most 600 pixels.
            float scale = Math.min(1f, 600f / Math.max(width, height));
            Bitmap scaled = Bitmap.createScaledBitmap(original, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            // createScaledBitmap can return the same instance when the size does not change, so
            // the scaled bitmap is recycled only when it is a separate object.
            if (scaled != original) scaled.recycle();
            original.recycle();
            return new JSONObject().put("photo", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
    }
    static JSONObject list(Context context) throws Exception {
        if (!permitted(context)) throw new IOException("Allow Contacts permission in Android app settings to import phone contacts.");
        // Keyed by contact id in insertion order, so the output keeps the first query's localized
        // name sort and each Data row finds its contact with one lookup.
        LinkedHashMap<String, JSONObject> contacts = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC")) {
            if (cursor == null) throw new IOException("Android could not open your contacts. Try again.");
            while (cursor.moveToNext()) {
                // The cap is checked before each insert, so a 10,001st row fails the whole import
                // instead of cutting it short.
                if (contacts.size() >= 10_000) throw new IOException("This phone has more than 10,000 contacts. Import a smaller address book through Connected accounts.");
                String id = value(cursor, 0);
                contacts.put(id, new JSONObject().put("phoneId", id).put("name", value(cursor, 1)));
            }
        }
        String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                organization = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, postal = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                website = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, note = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
        // Six mime types are bound as arguments. Super-primary rows sort first, then primary rows,
        // so the default entry of each kind reaches field first and becomes the main value, and
        // others go to notes.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA4},
                ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?)", new String[]{phone, email, organization, postal, website, note},
                ContactsContract.Data.IS_SUPER_PRIMARY + " DESC, " + ContactsContract.Data.IS_PRIMARY + " DESC")) {
            if (cursor == null) throw new IOException("Android could not read contact details. Try again.");
            while (cursor.moveToNext()) {
                JSONObject contact = contacts.get(value(cursor, 0));
                // Data rows whose contact was not returned by the first query are skipped.
                if (contact == null) continue;
                String type = value(cursor, 1), data = value(cursor, 2);
                if (type.equals(phone)) {
                    // DATA2 holds the phone type. Any type other than work or home, including
                    // custom or unset types, is filed as mobile.
                    int kind = cursor.getInt(3);
                    String target = kind == ContactsContract.CommonDataKinds.Phone.TYPE_WORK ? "workPhone" : kind == ContactsContract.CommonDataKinds.Phone.TYPE_HOME ? "homePhone" : "mobilePhone";
                    String label = kind == ContactsContract.CommonDataKinds.Phone.TYPE_WORK ? "Work" : kind == ContactsContract.CommonDataKinds.Phone.TYPE_HOME ? "Home" : "Mobile";
                    address(contact, "phones", label, data); field(contact, target, data);
                } else if (type.equals(email)) { address(contact, "emails", "Email", data); field(contact, "email", data); }
                else if (type.equals(organization)) { field(contact, "business", data); field(contact, "jobTitle", value(cursor, 4)); }
                else if (type.equals(postal) || type.equals(website) || type.equals(note)) field(contact, type.equals(postal) ? "address" : type.equals(website) ? "website" : "notes", data);
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject contact : contacts.values()) {
            // A contact with no name falls back to its main email, then its mobile phone (not work
            // or home), then a fixed placeholder.
            if (contact.optString("name").isEmpty()) contact.put("name", !contact.optString("email").isEmpty() ? contact.optString("email") : !contact.optString("mobilePhone").isEmpty() ? contact.optString("mobilePhone") : "Unnamed contact");
            result.put(contact);
        }
        return new JSONObject().put("contacts", result);
    }
}
