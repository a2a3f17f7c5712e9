/*
 * Counts pending shutter presses, at most LIMIT, and runs one focus cycle at a time for them.
 * begin starts a cycle, triggered records the frame of the focus trigger, and focused or expired
 * ends the cycle by consuming one press. The caller drives every step from its own camera
 * callbacks and clock.
 */
package privatecloud.onestop.camera;

final class PhotoShutterQueue {
    static final int LIMIT = 8;

    private int waiting;
    private boolean focusing;
    private boolean triggered;
    private long focusFrame;
    private long deadline;

    boolean offer() {
        if (waiting >= LIMIT) return false;
        waiting += 1;
        return true;
    }

    int waiting() {
        return waiting;
    }

    boolean full() {
        return waiting >= LIMIT;
    }

    boolean focusing() {
        return focusing;
    }

    boolean begin(int pending, int awaiting, boolean enhanced, long now) {
        // Starts only with presses waiting, no cycle running, fewer than 3 captures pending, none
        // awaited, and no capture pending at all in an enhanced session; expiry is 3000 clock
        // units after now.
        if (focusing || waiting == 0 || pending >= 3 || awaiting > 0 || enhanced && pending > 0) return false;
        focusing = true;
        triggered = false;
        deadline = now + 3000L;
        return true;
    }

    void triggered(long frame) {
        if (focusing) {
            triggered = true;
            focusFrame = frame;
        }
    }

    void retrigger(long now) {
        if (focusing) {
            triggered = false;
            deadline = now + 3000L;
        }
    }

    boolean focused(long frame, boolean locked, boolean unsupported) {
        // Unless unsupported, a lock counts only after the trigger and on a frame at or after
        // focusFrame, so a lock seen before the trigger is ignored.
        if (!focusing || !locked || !unsupported && (!triggered || frame < focusFrame)) return false;
        focusing = false;
        waiting -= 1;
        return true;
    }

    boolean expired(long now) {
        if (!focusing || now < deadline) return false;
        focusing = false;
        waiting -= 1;
        return true;
    }

    void cancel() {
        waiting = 0;
        focusing = false;
        triggered = false;
    }

    /**
     * Unlike cancel, keeps the waiting presses so a new cycle can begin for them.
     */
    void restart() {
        focusing = false;
        triggered = false;
    }
}
