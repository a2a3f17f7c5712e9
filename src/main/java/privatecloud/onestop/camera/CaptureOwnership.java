/*
 * An empty saved origin allows any save, whatever the saved device id. Otherwise both origin and
 * device id must match exactly.
 */
package privatecloud.onestop.camera;

/** Allows saving only when nothing is recorded yet or the recorded origin and device match the current ones. */
final class CaptureOwnership {
  static boolean canSave(String savedOrigin, String savedDeviceId,
      String currentOrigin, String currentDeviceId) {
    return savedOrigin.isEmpty() ||
      savedOrigin.equals(currentOrigin) && savedDeviceId.equals(currentDeviceId);
  }
}
