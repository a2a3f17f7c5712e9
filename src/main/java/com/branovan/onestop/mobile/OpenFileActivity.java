/*
 * Shows one PDF or image received through a VIEW intent with a content URI. onCreate builds the
 * layout on the main thread, then a background thread resolves the type and reads at most 50 MB
 * into memory. For images, the thread decodes a downsampled bitmap, and results return through
 * runOnUiThread. The bitmap lives in a field so the UI callback and onDestroy can recycle it.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class OpenFileActivity extends Activity {
    /**
     * Decoded image, written by the worker thread and read on the UI thread; it stays null for
     * PDFs.
     */
    private Bitmap shown;

    /** Opens one size-capped content URI as a PDF or an image. */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScreenCapturePolicy.apply(getWindow(), this, false);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 20, 20, 20);
        setContentView(root);
        // Padding is a fixed 20 px plus the system window insets, so content stays clear of the
        // system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(20 + insets.getSystemWindowInsetLeft(), 20 + insets.getSystemWindowInsetTop(), 20 + insets.getSystemWindowInsetRight(), 20 + insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
        Button close = new Button(this);
        close.setText("Close viewer");
        close.setOnClickListener(view -> finish());
        root.addView(close);
        final TextView status = new TextView(this);
        status.setText("Opening file…");
        root.addView(status);
        Uri uri = getIntent().getData();
        String declared = getIntent().getType();
        // Anything other than a VIEW intent carrying a content URI is refused before any reading
        // starts.
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction()) || uri == null || !"content".equals(uri.getScheme())) {
            status.setText("Choose a file using Android’s Open with menu.");
            return;
        }
        new Thread(() -> {
            String type = declared;
            // Any failure in the worker, including type and size rejections, is shown in the
            // status text with its message.
            try {
                String resolved = getContentResolver().getType(uri);
                // The resolver's type wins; the intent's declared type is used only when the
                // resolver returns null.
                if (resolved != null) type = resolved;
                if (type == null || (!type.equals("application/pdf") && !type.startsWith("image/")))
                    throw new IOException("Unsupported file type");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("File unavailable");
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The check runs before each write, so exactly 50 MB passes while one more
                        // byte fails, and the excess is never buffered.
                        if (out.size() + read > 50 * 1024 * 1024)
                            throw new IOException("File exceeds the 50 MB viewer limit");
                        out.write(buffer, 0, read);
                    }
                }
                byte[] bytes = out.toByteArray();
                final boolean pdf = type.equals("application/pdf");
                if (!pdf) {
                    // A bounds-only decode reads the dimensions without allocating pixels. A zero
                    // or negative size means the bytes are not a decodable image.
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Unsupported image");
                    // The sample size doubles until both sides fit within 2400 px. For example,
                    // 6000×4000 needs size 4 to reach 1500×1000, because size 2 still leaves 3000.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                    while (bounds.outWidth / options.inSampleSize > 2400 || bounds.outHeight / options.inSampleSize > 2400) options.inSampleSize *= 2;
                    shown = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (shown == null) throw new IOException("Image could not be decoded");
                }
                runOnUiThread(() -> {
                    // If the activity is closing when the result arrives, the bitmap is recycled
                    // instead of shown.
                    if (isFinishing() || isDestroyed()) {
                        if (shown != null) { shown.recycle(); shown = null; }
                        return;
                    }
                    // A failure while building the view brings the status back with a generic
                    // message instead of crashing.
                    try {
                        status.setVisibility(View.GONE);
                        if (pdf) {
                            PdfPreview.open(this, bytes);
                        } else {
                            ImageView image = new ImageView(this);
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            image.setImageBitmap(shown);
                            root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                        }
                    } catch (Exception e) { status.setVisibility(View.VISIBLE); status.setText("This file could not be opened."); }
                });
            } catch (Exception e) { runOnUiThread(() -> status.setText("Unable to open file: " + e.getMessage())); }
        }, "OneStop-file-viewer").start();
    }

    /**
     * Recycles the bitmap when the activity is destroyed while it is still shown.
     */
    @Override public void onDestroy() { if (shown != null) shown.recycle(); super.onDestroy(); }
}
