/*
 * Converts camera YUV planes into ARGB pixel arrays for QR decoding, and maps a decoder's
 * detection box onto the on-screen preview. pixels copies one plane as gray, color combines the
 * three 4:2:0 planes into RGB, and preview undoes rotation, mirroring and center-crop scaling so
 * the box lines up with the view.
 */
package privatecloud.onestop.camera;

import java.nio.ByteBuffer;

public final class QrFrames {
    /**
     * Absolute gets leave the buffer position unchanged; long arithmetic keeps large strides from
     * overflowing the bounds check. With start 0, width 4, height 2, rowStride 8 and pixelStride
     * 1, the last sample is at 11, so the limit must be at least 12.
     */
    public static int[] pixels(ByteBuffer plane, int width, int height, int rowStride, int pixelStride) {
        if (width < 1 || height < 1 || rowStride < (width - 1) * pixelStride + 1 || pixelStride < 1)
            throw new IllegalArgumentException("Invalid analysis frame");
        int start = plane.position();
        if (start + (long) (height - 1) * rowStride + (long) (width - 1) * pixelStride >= plane.limit())
            throw new IllegalArgumentException("Incomplete analysis frame");
        int[] result = new int[width * height];
        for (int y = 0; y < height; y += 1)
            for (int x = 0; x < width; x += 1) {
                int value = plane.get(start + y * rowStride + x * pixelStride) & 255;
                result[y * width + x] = 0xff000000 | value << 16 | value << 8 | value;
            }
        return result;
    }

    public static int[] color(ByteBuffer[] planes, int width, int height, int[] rowStrides, int[] pixelStrides) {
        int[] y = pixels(planes[0], width, height, rowStrides[0], pixelStrides[0]);
        // Chroma planes cover half of each dimension rounded up, e.g. width 5 gives 3 chroma
        // columns.
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        int[] u = pixels(planes[1], chromaWidth, chromaHeight, rowStrides[1], pixelStrides[1]), v = pixels(planes[2], chromaWidth, chromaHeight, rowStrides[2], pixelStrides[2]);
        for (int row = 0; row < height; row += 1)
            for (int column = 0; column < width; column += 1) {
                // The gray luma array doubles as the output: each index is read before it is
                // overwritten, and chroma comes from separate arrays.
                int index = row * width + column, luminance = (y[index] & 255) - 16, chroma = (row / 2) * chromaWidth + column / 2;
                int blueDifference = (u[chroma] & 255) - 128, redDifference = (v[chroma] & 255) - 128;
                // Fixed-point (x256) video-range conversion with +128 rounding: Y 16 with neutral
                // chroma gives 0, and Y 235 gives (219*298+128)>>8 = 255.
                int red = clamp((298 * luminance + 409 * redDifference + 128) >> 8), green = clamp((298 * luminance - 100 * blueDifference - 208 * redDifference + 128) >> 8), blue = clamp((298 * luminance + 516 * blueDifference + 128) >> 8);
                y[index] = 0xff000000 | red << 16 | green << 8 | blue;
            }
        return y;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Box coordinates are fractions 0..1 of the analysis frame; the result is fractions of the
     * view, or null when nothing is visible. Rotation is normalized first, so -90 acts as 270, and
     * angles that are not multiples of 90 leave the box unrotated.
     */
    public static NativeQrDecoder.Detection preview(NativeQrDecoder.Detection detection, int frameWidth, int frameHeight, int rotation, boolean mirror, int viewWidth, int viewHeight) {
        if (detection == null || viewWidth < 1 || viewHeight < 1) return null;
        float left = detection.left, top = detection.top, right = detection.right, bottom = detection.bottom;
        int turn = ((rotation % 360) + 360) % 360;
        if (turn == 90) {
            left = 1 - detection.bottom;
            top = detection.left;
            right = 1 - detection.top;
            bottom = detection.right;
        } else if (turn == 180) {
            left = 1 - detection.right;
            top = 1 - detection.bottom;
            right = 1 - detection.left;
            bottom = 1 - detection.top;
        } else if (turn == 270) {
            left = detection.top;
            top = 1 - detection.right;
            right = detection.bottom;
            bottom = 1 - detection.left;
        }
        int orientedWidth = turn == 90 || turn == 270 ? frameHeight : frameWidth;
        int orientedHeight = turn == 90 || turn == 270 ? frameWidth : frameHeight;
        // Mirroring flips horizontally in the already rotated orientation.
        if (mirror) {
            float nextLeft = 1 - right, nextRight = 1 - left;
            left = nextLeft;
            right = nextRight;
        }
        // The preview fills the view and crops the overflow, so the larger scale wins and the span
        // exceeds 1 on the cropped axis. For an oriented 480x640 frame in a 1080x1920 view, scale
        // is 3.0 and spanX 1.333, so left 0.2 becomes 0.1.
        float scale = Math.max(viewWidth / (float) orientedWidth, viewHeight / (float) orientedHeight);
        float spanX = orientedWidth * scale / viewWidth, spanY = orientedHeight * scale / viewHeight;
        left = 0.5f + (left - 0.5f) * spanX;
        right = 0.5f + (right - 0.5f) * spanX;
        top = 0.5f + (top - 0.5f) * spanY;
        bottom = 0.5f + (bottom - 0.5f) * spanY;
        // Boxes wholly outside the visible crop are dropped; partly visible ones are clipped to
        // the view edges.
        if (right <= 0 || bottom <= 0 || left >= 1 || top >= 1) return null;
        return new NativeQrDecoder.Detection(detection.text, Math.max(0, left), Math.max(0, top), Math.min(1, right), Math.min(1, bottom));
    }
}
