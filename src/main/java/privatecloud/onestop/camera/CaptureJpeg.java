/*
 * Walks the file once through a buffered cursor. Outside scan data every byte must start a marker,
 * and each segment that has a length is skipped by that length. Inside scan data, stuffed zero
 * bytes and restart markers are passed over.
 */
package privatecloud.onestop.camera;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Checks that a JPEG file is complete: a start marker, well-formed segments, at least one scan and an end marker. */
final class CaptureJpeg {
  static boolean complete(RandomAccessFile jpeg) throws IOException {
    long size = jpeg.length();
    if (size < 4) return false;

    Cursor in = new Cursor(jpeg, size);
    if (in.word() != 0xffd8) return false;

    boolean scan = false;
    boolean hadScan = false;
    while (in.position < size) {
      int value = in.read();
      if (value < 0) return false;
      if (value != 0xff) {
        if (!scan) return false;
        continue;
      }

      int marker;
      // Repeated 0xff bytes are fill before a marker, so they are read past until the marker code.
      do marker = in.read(); while (marker == 0xff);
      if (marker < 0) return false;
      if (scan && (marker == 0 || (marker >= 0xd0 && marker <= 0xd7))) continue;
      // An end marker counts only after a scan, and any bytes after it are ignored.
      if (marker == 0xd9) return hadScan;
      if (marker == 0xd8 || marker == 0) return false;
      // This marker has no length field, so no segment is skipped.
      if (marker == 0x01) continue;
      if (in.position + 2 > size) return false;
      int length = in.word();
      // The length includes its own two bytes. For example, a length of 16 skips 14 more bytes,
      // and it fails if those bytes would run past the end of the file.
      if (length < 2 || in.position + length - 2 > size) return false;
      in.skip(length - 2);

      scan = marker == 0xda;
      if (scan) hadScan = true;
    }
    return false;
  }

  private static final class Cursor {
    final RandomAccessFile file;
    final long size;
    final byte[] buffer = new byte[32 * 1024];
    long position;
    int next;
    int end;

    Cursor(RandomAccessFile file, long size) throws IOException {
      this.file = file;
      this.size = size;
      file.seek(0);
    }

    int read() throws IOException {
      if (position >= size) return -1;
      if (next == end) {
        // Reads no further than the known size, so position never passes size.
        end = file.read(buffer, 0, (int) Math.min(buffer.length, size - position));
        next = 0;
        if (end <= 0) return -1;
      }
      position++;
      return buffer[next++] & 0xff;
    }

    int word() throws IOException {
      int high = read();
      int low = read();
      return high < 0 || low < 0 ? -1 : (high << 8) | low;
    }

    void skip(int bytes) throws IOException {
      // Skips inside the buffer when the bytes are already loaded. Otherwise it seeks and empties
      // the buffer so the next read refills it.
      if (bytes <= end - next) {
        next += bytes;
        position += bytes;
        return;
      }
      position += bytes;
      file.seek(position);
      end = 0;
      next = 0;
    }
  }
}
