/*
 * Unit tests, without Robolectric, for two camera-side helpers: NativeQrDecoder reading a QR code
 * from raw ARGB pixels, and MediaRanges choosing between a whole-file 200, a 206 part and a 416
 * refusal for an HTTP Range header.
 */
package privatecloud.onestop.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class CameraPartsTest {
    @Test public void qrImageDecodesToItsTextAndBox() throws Exception {
        int width = 400, height = 300;
        BitMatrix code = new QRCodeWriter().encode("https://home.example/pair", BarcodeFormat.QR_CODE, 160, 160);
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xffffffff);
        // The 160-pixel code is drawn at x 200 to 359 and y 100 to 259 on a white 400 by 300
        // image.
        for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++)
            if (code.get(x, y)) pixels[(y + 100) * width + x + 200] = 0xff000000;
        NativeQrDecoder.Detection found = NativeQrDecoder.detect(pixels, width, height);
        assertEquals("https://home.example/pair", found.text);
        // The box is given as fractions of the image: 200/400 = 0.5, 360/400 = 0.9, 100/300 ≈ 0.33
        // and 260/300 ≈ 0.87, so it must lie inside the drawn area.
        assertTrue(found.left > 0.5f && found.right < 0.9f && found.top > 0.33f && found.bottom < 0.87f);
        // An image whose pixels are all zero holds no code, so detect gives null.
        assertNull(NativeQrDecoder.detect(new int[width * height], width, height));
    }

    @Test public void rangesChooseWholePartOrNothing() throws Exception {
        MediaRanges whole = MediaRanges.parse(1000, null);
        assertEquals(200, whole.status); assertEquals(1000, whole.length);
        MediaRanges plain = MediaRanges.parse(1000, "bytes=10-19");
        assertEquals(206, plain.status); assertEquals(10, plain.start); assertEquals(10, plain.length);
        // An open end runs to the last byte, 990 to 999, which is 10 bytes.
        MediaRanges open = MediaRanges.parse(1000, "bytes=990-");
        assertEquals(206, open.status); assertEquals(990, open.start); assertEquals(10, open.length);
        // A suffix longer than the file is clamped to the whole file but still answered as a 206
        // part.
        MediaRanges suffix = MediaRanges.parse(1000, "bytes=-5000");
        assertEquals(206, suffix.status); assertEquals(0, suffix.start); assertEquals(1000, suffix.length);
        // Refused: a start past the end, an end before the start, an empty suffix, another unit
        // and more than one range.
        for (String refused : new String[]{"bytes=1000-", "bytes=20-10", "bytes=-0", "items=0-1", "bytes=0-1,5-6"})
            assertEquals(refused, 416, MediaRanges.parse(1000, refused).status);
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        // The served part holds 10 bytes starting at value 10, so open skips to the range start.
        byte[] served = plain.open(input, input).readAllBytes();
        assertEquals(10, served.length); assertEquals(10, served[0]);
    }
}
