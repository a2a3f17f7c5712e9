/*
 * Shows a PDF byte array in a full-screen dialog one page at a time, with zoom buttons and page
 * navigation buttons. The bytes go to a cache file so that PdfRenderer can open it. The render
 * runnable draws the page at the shared index into a new Bitmap, gives it to the zoom view, and
 * updates the title and the Previous and Next buttons. The dismiss listener closes the renderer
 * and descriptor, deletes the temp file and recycles the last bitmap.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

final class PdfPreview {
    static void open(Activity source, byte[] pdf) throws Exception {
        // PdfRenderer reads from a file descriptor, so the PDF is written to a temporary cache file first.
        File temp = File.createTempFile("onestop-pdf-", ".pdf", source.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(pdf); }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        // If the bytes are not a readable PDF the constructor throws, and nothing else owns the
        // descriptor or the temp file yet, so both are released before the error is rethrown.
        try { renderer = new PdfRenderer(descriptor); } catch (Exception error) {
            descriptor.close(); temp.delete(); throw error;
        }
        Dialog dialog = new Dialog(source, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = new LinearLayout(source); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(12, 12, 12, 12);
        // Adds the system bar and display cutout insets to the fixed 12 px padding so the
        // full-screen theme does not put content under the bars. API 30 and later use the typed
        // Insets API, and older versions use the system window inset getters.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(12 + safe.left, 12 + safe.top, 12 + safe.right, 12 + safe.bottom);
            } else view.setPadding(12 + insets.getSystemWindowInsetLeft(), 12 + insets.getSystemWindowInsetTop(), 12 + insets.getSystemWindowInsetRight(), 12 + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView title = new TextView(source); root.addView(title);
        // Height 0 with weight 1 lets the page view take all vertical space left after the title
        // and the two button rows.
        ZoomPdfPage page = new ZoomPdfPage(source); root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout zoomRow = new LinearLayout(source); root.addView(zoomRow);
        for (String action : new String[]{"Zoom −", "Fit page", "Zoom +"}) {
            Button button = new Button(source); button.setText(action); button.setMinWidth(0);
            zoomRow.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Zoom + passes a factor of 1.5 and Zoom − passes 1/1.5 (about 0.667), each with the
            // view centre as coordinates, so two Zoom + taps give 2.25 times.
            button.setOnClickListener(view -> {
                if ("Fit page".equals(action)) page.fit();
                else page.scale("Zoom +".equals(action) ? 1.5f : 1f / 1.5f, page.getWidth() / 2f, page.getHeight() / 2f);
            });
        }
        LinearLayout navigationRow = new LinearLayout(source); root.addView(navigationRow);
        // One-element arrays let the lambdas change the page index and the bitmap being shown,
        // because captured locals must be effectively final.
        int[] current = {0}; Bitmap[] currentBitmap = {null};
        Button[] navigationButtons = new Button[2];
        // This must not run before the navigation loop below fills navigationButtons, which is why
        // the first call comes at the end of open.
        Runnable render = () -> {
            try (PdfRenderer.Page target = renderer.openPage(current[0])) {
                // PDF points are 1/72 inch. Render well above that, but cap the
                // width and total pixels before allocating a mobile Bitmap.
                double dimensionScale = Math.min(2400.0d / target.getWidth(), Math.sqrt(1.0d * 4_000_000 / (1.0d * target.getWidth() * target.getHeight())));
                Bitmap bitmap = Bitmap.createBitmap(
                        Math.max(1, (int) (target.getWidth() * dimensionScale)),
                        Math.max(1, (int) (target.getHeight() * dimensionScale)), Bitmap.Config.ARGB_8888);
                // PdfRenderer draws over the existing pixels without painting a background, so the
                // bitmap is filled white first.
                bitmap.eraseColor(Color.WHITE);
                target.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The new bitmap goes to the view before the old one is recycled, so the view
                // never holds a recycled bitmap.
                page.show(bitmap);
                if (currentBitmap[0] != null) currentBitmap[0].recycle();
                currentBitmap[0] = bitmap;
                title.setText("Page " + (current[0] + 1) + " of " + renderer.getPageCount());
                navigationButtons[0].setEnabled(current[0] > 0);
                navigationButtons[1].setEnabled(current[0] < renderer.getPageCount() - 1);
            }
        };
        for (String action : new String[]{"Previous", "Next", "Close"}) {
            Button button = new Button(source); button.setText(action); button.setMinWidth(0);
            if ("Previous".equals(action)) navigationButtons[0] = button; else if ("Next".equals(action)) navigationButtons[1] = button;
            navigationRow.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button.setOnClickListener(view -> {
                // Previous and Next move the index by one and clamp it to 0..pageCount−1, so on a
                // one-page document both just re-render page 0. Close dismisses the dialog, which
                // starts the cleanup.
                if ("Close".equals(action)) dialog.dismiss();
                else { current[0] = Math.max(0, Math.min(renderer.getPageCount() - 1, current[0] + ("Next".equals(action) ? 1 : -1))); render.run(); }
            });
        }
        dialog.setContentView(root);
        // The dialog has its own window, so the host's FLAG_SECURE state is read and passed on; a
        // secure host keeps the preview secure.
        boolean hostSecure = (source.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        ScreenCapturePolicy.apply(dialog.getWindow(), source, hostSecure);
        // The drawable is cleared before the bitmap is recycled, so the view cannot draw a
        // recycled bitmap.
        dialog.setOnDismissListener(ignored -> { page.setImageDrawable(null); renderer.close(); try { descriptor.close(); } catch (Exception ignoredException) {} temp.delete(); if (currentBitmap[0] != null) currentBitmap[0].recycle(); });
        dialog.show();
        // After show the window is stretched to fill the screen, because dialog windows otherwise
        // size to their content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Insets are requested again now that the window is attached, so the listener above can
        // set the padding.
        root.requestApplyInsets();
        render.run();
    }
}
