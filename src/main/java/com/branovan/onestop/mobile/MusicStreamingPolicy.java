/*
 * Timing and retry rules for streamed music playback. Static checks decide whether preparation has
 * run too long, whether a MediaPlayer error is worth retrying, and whether a lease timestamp is
 * still fresh. An instance counts buffering stalls in a rolling 30-second window. Callers report
 * buffering start and end on one instance, and stillStalled tells whether the current buffering
 * spell has lasted 2.5 s. heartbeat sends once and retries exactly once after a short pause, and
 * only for network-level failures.
 */
package com.branovan.onestop.mobile;

import android.media.MediaPlayer;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class MusicStreamingPolicy {
    static final long PREPARE_TIMEOUT_MS = 12_000L;
    static final long STALL_WINDOW_MS = 30_000L;
    static final long STALL_TIMEOUT_MS = 2_500L;
    static final long LEASE_FRESH_MS = 10_000L;
    static final int MAX_STREAM_RETRIES = 2;
    static final int ORIGINAL_BITRATE_LIMIT = 192_000;
    static final int ADAPTIVE_BITRATE_LIMIT = 128_000;
    static final int RECOVERY_BITRATE_LIMIT = 64_000;

    private int stalls;
    private long windowStarted;
    private boolean buffering;
    private long bufferingStarted;

    static boolean preparationTimedOut(long startedAt, long now) {
        // A clock that runs backwards, with now before startedAt, never counts as timed out.
        return now >= startedAt && now - startedAt >= PREPARE_TIMEOUT_MS;
    }

    static boolean retryableMediaError(int what) {
        return what == MediaPlayer.MEDIA_ERROR_IO
                || what == MediaPlayer.MEDIA_ERROR_TIMED_OUT;
    }

    static boolean freshLease(long issuedAt, long now) {
        // An issuedAt of zero or less means no lease. For example, a lease issued at 5,000 is
        // fresh when checked at 14,999 and stale at 15,000.
        return issuedAt > 0 && now >= issuedAt && now - issuedAt < LEASE_FRESH_MS;
    }

    boolean bufferingStarted(long now) {
        // A new window starts when nothing is counted yet, the clock went backwards, or more than
        // 30 s have passed. Stalls at 0, 10 s and 25 s return false, false, true. A stall at 31 s
        // after one at 0 resets the count to one.
        if (stalls == 0 || now < windowStarted || now - windowStarted > STALL_WINDOW_MS) {
            windowStarted = now;
            stalls = 0;
        }
        stalls++;
        buffering = true;
        bufferingStarted = now;
        return stalls >= 3;
    }

    void bufferingEnded() {
        buffering = false;
    }

    boolean stillStalled(long now) {
        return buffering && now >= bufferingStarted && now - bufferingStarted >= STALL_TIMEOUT_MS;
    }

    interface Heartbeat {
        void send() throws Exception;
    }

    interface Delay {
        void pause() throws InterruptedException;
    }

    static void heartbeat(Heartbeat heartbeat) throws Exception {
        heartbeat(heartbeat, () -> Thread.sleep(500));
    }

    static void heartbeat(Heartbeat heartbeat, Delay delay) throws Exception {
        try {
            heartbeat.send();
        } catch (IOException e) {
            // Any other IOException is rethrown at once without a retry, and non-IO exceptions
            // from send are never caught.
            if (!(e instanceof SocketTimeoutException)
                    && !(e instanceof SocketException)
                    && !(e instanceof UnknownHostException)) {
                throw e;
            }
            try {
                delay.pause();
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before rethrowing so callers can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw interrupted;
            }
            // The second send is unguarded, so any failure from it reaches the caller.
            heartbeat.send();
        }
    }
}
