/*
 * Chooses what LocalMedia serves for a Range header: the whole file (200), one satisfiable byte
 * range (206, including open "start-" and suffix "-count" forms), or nothing (416).
 */
package privatecloud.onestop.camera;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * status is 200, 206 or 416. A 416 carries start and length 0, and a 200 carries the whole length
 * from 0; that length is negative when the size is unknown, which open reads as no cap.
 */
final class MediaRanges {
    final int status;
    final long start;
    final long length;

    private MediaRanges(int status, long start, long length) {
        this.status = status; this.start = start; this.length = length;
    }

    /**
     * With length 10, "bytes=2-5" gives 206 from 2 for 4 bytes, and "bytes=7-" and "bytes=-3" both
     * give 206 from 7 for 3. "bytes=20-" gives 416, and a missing header or a negative length
     * gives 200.
     */
    static MediaRanges parse(long length, String rangeHeader) {
        if (rangeHeader == null || rangeHeader.trim().isEmpty() || length < 0) return new MediaRanges(200, 0, length);
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(rangeHeader.trim());
        // The pattern must match the whole header, so a list of ranges fails it and gets 416, as
        // does "bytes=-".
        if (!range.matches() || range.group(1).isEmpty() && range.group(2).isEmpty()) return new MediaRanges(416, 0, 0);
        try {
            if (range.group(1).isEmpty()) {
                long suffix = Long.parseLong(range.group(2));
                if (suffix == 0 || length == 0) return new MediaRanges(416, 0, 0);
                long count = Math.min(suffix, length);
                return new MediaRanges(206, length - count, count);
            }
            long first = Long.parseLong(range.group(1));
            // An end past the file is cut to its last byte, so "bytes=5-99" on 10 bytes serves 5
            // to 9.
            long last = range.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(range.group(2)), length - 1);
            if (first >= length || last < first) return new MediaRanges(416, 0, 0);
            return new MediaRanges(206, first, last - first + 1);
        } catch (NumberFormatException tooLarge) {
            return new MediaRanges(416, 0, 0);
        }
    }

    /**
     * Skips to the start and ends the stream after the chosen length; closing it closes the input
     * and, when it is a separate object, its owner.
     */
    InputStream open(InputStream input, Closeable owner) throws IOException {
        long skipped = 0;
        while (skipped < start) {
            long step = input.skip(start - skipped);
            // skip may return 0 before the end, so reading one byte tells a stall from the end. At
            // the end the loop stops and the returned stream is empty.
            if (step <= 0) { if (input.read() < 0) break; step = 1; }
            skipped += step;
        }
        return new FilterInputStream(input) {
            long left = length < 0 ? Long.MAX_VALUE : length;
            @Override public int read() throws IOException {
                if (left <= 0) return -1;
                int value = super.read(); if (value >= 0) left--; return value;
            }
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                if (left <= 0) return -1;
                // Each read asks for no more than is left, so the stream never passes the end of
                // the range.
                int read = super.read(buffer, offset, (int) Math.min(count, left));
                if (read > 0) left -= read;
                return read;
            }
            @Override public void close() throws IOException {
                try { super.close(); } finally { if (owner != input) owner.close(); }
            }
        };
    }
}
