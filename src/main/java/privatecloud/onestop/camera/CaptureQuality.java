/*
 * Keeps the capture choices as pure functions of their arguments, so they depend on no camera
 * state. Photo size is the largest for professional mode and capped near 12.5 megapixels
 * otherwise. Night frames are driven by exposure time multiplied by ISO. Tap points are turned
 * into sensor coordinates with sensorPoint and then into a metering rectangle with region.
 */
package privatecloud.onestop.camera;

/** Chooses photo size, JPEG quality, enhancement mode and metering regions for captures. */
final class CaptureQuality {
  static final long NORMAL_PHOTO_PIXELS = 12_500_000L;

  static byte jpegQuality(boolean professional) {
    return (byte) (professional ? 97 : 92);
  }

  /**
   * Throws on empty, mismatched or non-positive sizes, and keeps the first index on ties. For
   * example, with 8000x6000, 4000x3000 and 4000x2250, normal mode picks 4000x3000: it is within
   * the cap and has the same 4:3 shape as the largest.
   */
  static int photoSizeIndex(int[] widths, int[] heights, boolean professional) {
    if (widths.length == 0 || widths.length != heights.length)
      throw new IllegalArgumentException("No supported photo size");
    int largest = 0;
    int smallest = 0;
    for (int index = 0; index < widths.length; index++) {
      if (widths[index] < 1 || heights[index] < 1)
        throw new IllegalArgumentException("Invalid photo size");
      long current = (long) widths[index] * heights[index];
      if (current > (long) widths[largest] * heights[largest]) largest = index;
      if (current < (long) widths[smallest] * heights[smallest]) smallest = index;
    }
    if (professional) return largest;

    double aspectRatio = widths[largest] / (double) heights[largest];
    int best = -1;
    // The first pass accepts only sizes within 0.08 of the largest size's aspect ratio. The second
    // pass accepts any aspect ratio.
    for (int pass = 0; pass < 2; pass++) {
      for (int index = 0; index < widths.length; index++) {
        long pixels = (long) widths[index] * heights[index];
        if (pixels > NORMAL_PHOTO_PIXELS) continue;
        if (pass == 1 ||
            Math.abs(widths[index] / (double) heights[index] - aspectRatio) < 0.08) {
          if (best < 0 || pixels > (long) widths[best] * heights[best]) best = index;
        }
      }
      if (best >= 0) return best;
    }
    // Reached only when every size is above the cap.
    return smallest;
  }

  static String enhancement(boolean portrait, boolean night, boolean nightAuto,
      boolean hdr, boolean nightMode, boolean portraitMode) {
    // Portrait and night requests return an empty mode when the device lacks that mode, instead of
    // falling back to HDR.
    if (portrait) return portraitMode ? "Portrait" : "";
    if (night) return nightMode ? "Night" : "";
    if (nightAuto) return "Auto";
    if (hdr) return "HDR";
    return "";
  }

  /**
   * Uses one frame more than the base, capped at six, or none when the scene is bright enough.
   */
  static int darkFrames(int baseFrames, Long exposureNanos, Integer iso) {
    return needsNight(exposureNanos, iso) ? Math.min(6, baseFrames + 1) : 0;
  }

  /**
   * At 1/30 s and ISO 200, 33.3 milliseconds times 200 is about 6,667, which reaches 6,400, so
   * night processing is needed. A null or non-positive value means it is not.
   */
  static boolean needsNight(Long exposureNanos, Integer iso) {
    return exposureNanos != null && iso != null && exposureNanos > 0 && iso > 0 &&
      exposureNanos / 1_000_000.0 * iso >= 6_400;
  }

  static boolean ready(boolean enhancementNeeded, boolean enhancementRunning,
      boolean hdrPreparing, boolean clicked) {
    // Ready once any needed enhancement is running and, if HDR is still preparing, only after a
    // click.
    return (!enhancementNeeded || enhancementRunning) && (!hdrPreparing || clicked);
  }

  /**
   * Clamps the point to 0 through 1, flips it horizontally for a mirrored view, then rotates it.
   * For example, (0.2, 0.3) at 90 degrees becomes (0.3, 0.8). Negative angles are normalised
   * first, so -90 acts as 270.
   */
  static float[] sensorPoint(float x, float y, int displayRotationDegrees, boolean mirrored) {
    float normalX = Math.max(0, Math.min(1, x));
    float normalY = Math.max(0, Math.min(1, y));
    if (mirrored) normalX = 1 - normalX;
    switch (((displayRotationDegrees % 360) + 360) % 360) {
      case 90: return new float[] { normalY, 1 - normalX };
      case 180: return new float[] { 1 - normalX, 1 - normalY };
      case 270: return new float[] { 1 - normalY, normalX };
      default: return new float[] { normalX, normalY };
    }
  }

  /**
   * The rectangle is one eighth of each side, centred on the point and kept inside the bounds. For
   * example, with bounds 0, 0, 4000, 3000 and the point (0.5, 0.5), it is 1750, 1313, 2250, 1688.
   */
  static int[] region(float normalizedX, float normalizedY,
      int left, int top, int right, int bottom) {
    int[] result = new int[4];
    int width = right - left;
    int height = bottom - top;
    int regionWidth = Math.max(1, width / 8);
    int regionHeight = Math.max(1, height / 8);
    int regionLeft = Math.max(left, Math.min(right - regionWidth,
      Math.round(normalizedX * width) + left - regionWidth / 2));
    int regionTop = Math.max(top, Math.min(bottom - regionHeight,
      Math.round(normalizedY * height) + top - regionHeight / 2));
    result[0] = regionLeft;
    result[1] = regionTop;
    result[2] = regionLeft + regionWidth;
    result[3] = regionTop + regionHeight;
    return result;
  }
}
