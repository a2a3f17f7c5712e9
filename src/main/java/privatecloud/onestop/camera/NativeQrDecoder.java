/*
 * Finds one QR code in an ARGB frame with zxing and reports its text and its box as fractions of
 * the frame, the form QrFrames.preview and the scan overlay read.
 */
package privatecloud.onestop.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class NativeQrDecoder {
    /**
     * The edges are fractions of the frame: left and right of its width, top and bottom of its
     * height, each kept within 0 to 1.
     */
    public static final class Detection {
        public final String text;
        public final float left, top, right, bottom;

        public Detection(String text, float left, float top, float right, float bottom) {
            this.text = text; this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
    }

    /** Returns null when the frame holds no readable QR code. */
    public static Detection detect(int[] argbPixels, int width, int height) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only QR codes are looked for, and TRY_HARDER lets zxing spend more time on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, argbPixels))), hints);
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException none) {
            // Not-found, checksum and format failures all mean no readable code; any other
            // exception reaches the caller.
            return null;
        }
        // The box starts inverted, so the first result point sets every edge. It bounds only the
        // points zxing reports.
        float left = width, top = height, right = 0, bottom = 0;
        for (ResultPoint point : result.getResultPoints()) {
            left = Math.min(left, point.getX()); right = Math.max(right, point.getX());
            top = Math.min(top, point.getY()); bottom = Math.max(bottom, point.getY());
        }
        // A point at x 40 and another at x 160 in a frame 200 wide give left 0.2 and right 0.8.
        return new Detection(result.getText(), Math.max(0, left / width), Math.max(0, top / height),
                Math.min(1, right / width), Math.min(1, bottom / height));
    }
}
