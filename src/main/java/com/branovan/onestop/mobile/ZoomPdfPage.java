/*
 * Shows one page bitmap that the user can pinch to zoom, drag, and double-tap, drawn through an
 * image matrix. Zoom and pan are kept in fields. Every gesture changes them, and layoutPage then
 * clamps the pan and rebuilds the matrix from the view size.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomPdfPage extends ImageView {
    Bitmap page;
    final Matrix transform = new Matrix();
    /**
     * zoom is a multiple of the fit-to-view scale, and panX and panY are pixel offsets of the page
     * centre from the view centre.
     */
    float zoom = 1f, panX = 0f, panY = 0f;
    final ScaleGestureDetector pinch;
    final GestureDetector gestures;

    ZoomPdfPage(Activity context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setBackgroundColor(Color.rgb(232, 236, 242));
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // A double tap resets to 1x when zoomed above 1.1 and otherwise doubles the zoom
                // around the tap point.
                scale(zoom > 1.1f ? 1f / zoom : 2f, e.getX(), e.getY()); return true;
            }
            @Override public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                // Scroll distances are the old position minus the new one, so subtracting them
                // moves the page with the finger. Panning is ignored during a pinch.
                if (!pinch.isInProgress()) { panX -= distanceX; panY -= distanceY; layoutPage(); }
                return true;
            }
        });
        setContentDescription("PDF page. Pinch to zoom, drag to move, or double tap to enlarge.");
    }

    void scale(float factor, float focusX, float focusY) {
        // Zoom stays between 1 and 6, and change is the factor actually applied after clamping.
        float next = Math.max(1f, Math.min(6f, zoom * factor));
        float change = next / zoom;
        // Keeps the content under the focus point still. Going from 1x to 2x with the focus 100 px
        // right of centre and panX at 0 gives panX -100, so that point stays 100 px right of
        // centre.
        panX = (panX * change) + ((focusX - getWidth() / 2f) * (1f - change));
        panY = (panY * change) + ((focusY - getHeight() / 2f) * (1f - change));
        zoom = next; layoutPage();
    }

    void fit() { zoom = 1f; panX = 0f; panY = 0f; layoutPage(); }

    void show(Bitmap bitmap) {
        page = bitmap; setImageBitmap(bitmap); fit();
    }

    void layoutPage() {
        // Before the first layout the size is 0, so onSizeChanged repeats this call once the view
        // has a size.
        if (page == null || getWidth() == 0 || getHeight() == 0) return;
        float fit = Math.min((float) getWidth() / page.getWidth(),
                (float) getHeight() / page.getHeight()) * zoom;
        float width = page.getWidth() * fit, height = page.getHeight() * fit;
        // Pan is limited to the overflow on each side. A 1500 px wide page in a 1000 px view can
        // pan 250 px either way, and a page narrower than the view stays centred.
        float maxX = Math.max(0, (width - getWidth()) / 2f);
        float maxY = Math.max(0, (height - getHeight()) / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
        transform.setScale(fit, fit);
        transform.postTranslate((getWidth() - width) / 2f + panX, (getHeight() - height) / 2f + panY);
        setImageMatrix(transform);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight); layoutPage();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture coming to
        // this view.
        pinch.onTouchEvent(event); gestures.onTouchEvent(event); return true;
    }
}
