/*
 * Provides the camera's shutter click. The constructor prepares two players: a system
 * MediaActionSound, and a single-stream SoundPool that loads a raw resource copied into a
 * temporary cache file. play chooses between them each time. SoundPool loads asynchronously, so a
 * click requested too early is remembered in pending and played by the load listener. After close,
 * play does nothing.
 */
package privatecloud.onestop.camera;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaActionSound;
import android.media.SoundPool;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the shutter click from the bundled raw resource through a {@link SoundPool}.
 * On Android 13 and newer, when the device requires a shutter sound, the system
 * {@link MediaActionSound} is played instead.
 */
final class ShutterClick {
    private MediaActionSound requiredSound;
    private SoundPool pool;
    private int sample;
    private boolean loaded;
    private boolean pending;

    ShutterClick(Context context) {
        try {
            requiredSound = new MediaActionSound();
            requiredSound.load(MediaActionSound.SHUTTER_CLICK);
        } catch (RuntimeException ignored) {
            // A failure here disables only the required-sound path; the SoundPool below is still
            // prepared.
            requiredSound = null;
        }
        try {
            pool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // A click requested before the sample finished loading is played once it is ready.
            pool.setOnLoadCompleteListener((value, id, status) -> {
                // Ignores callbacks from a pool that is no longer current, such as after close has
                // set pool to null.
                if (pool != value) return;
                // Only status 0 counts as loaded; otherwise every later play call just sets
                // pending.
                loaded = status == 0;
                if (loaded && pending) { pending = false; play(); }
            });
            int resource = context.getResources().getIdentifier(
                    "shutter_click", "raw", context.getPackageName());
            // SoundPool loads from this file's descriptor, from offset 0 for the file's full
            // length.
            File temporary = File.createTempFile("shutter-", ".wav", context.getCacheDir());
            try {
                try (InputStream input = context.getResources().openRawResource(resource);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, read);
                    }
                }
                try (FileInputStream input = new FileInputStream(temporary)) {
                    sample = pool.load(input.getFD(), 0, temporary.length(), 1);
                }
            } finally {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            }
        } catch (IOException | RuntimeException ignored) {
            // A missing resource makes getIdentifier return 0, and opening it then throws, so the
            // pool is dropped and play stays silent.
            if (pool != null) { pool.release(); pool = null; }
        }
    }

    void play() {
        // mustPlayShutterSound exists only from API 33. When a shutter sound is required, the pool
        // is skipped even if requiredSound failed to load.
        if (Build.VERSION.SDK_INT >= 33 && MediaActionSound.mustPlayShutterSound()) {
            if (requiredSound != null) requiredSound.play(MediaActionSound.SHUTTER_CLICK);
            return;
        }
        if (pool == null) return;
        // Repeated calls before loading queue just one click.
        if (!loaded) { pending = true; return; }
        pool.play(sample, 1, 1, 1, 0, 1);
    }

    void close() {
        // Clearing pending drops a queued click before both players are released.
        pending = false;
        if (pool != null) { pool.release(); pool = null; }
        if (requiredSound != null) { requiredSound.release(); requiredSound = null; }
    }
}
