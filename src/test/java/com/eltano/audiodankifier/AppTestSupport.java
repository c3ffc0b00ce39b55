package com.eltano.audiodankifier;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.eltano.audiodankifier.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: starting the app, driving the main looper, and the device's media data.
 */
public class AppTestSupport {

    public static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Robolectric's paused looper does not run posted tasks by itself, so they run here.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles so that whatever the click posted, such as a fragment change, is done before the next
     * assertion.
     */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Shows a fragment the way the app itself replaces one, and lets it settle. */
    public static <T extends Fragment> T open(MainActivity activity, T fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        activity.addDeferredFragment(R.id.fragment_container, fragment);
        idle();
        return fragment;
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline uses wall-clock time. Each round sleeps 20 ms to let other threads work,
        // then idles to deliver what they posted.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Writes a mono 16-bit 44.1 kHz WAV tone and tells the device's media shadows its length. */
    public static File writeWav(File file, int durationMs) throws IOException {
        // Integer math: 1000 ms gives 44100 samples. 44100 * durationMs overflows int above 48 695
        // ms.
        int samples = 44100 * durationMs / 1000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes. The size is the 36 header bytes that follow plus 2 bytes per sample.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM), then 1 channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(44100));
            // Byte rate is 44100 * 2, block align is 2 bytes, and each sample is 16 bits.
            out.writeInt(Integer.reverseBytes(44100 * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // A 440 Hz sine at amplitude 8000, well inside the 16-bit range of ±32767.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100))));
            }
        }
        // The shadows never read the file, so its duration has to be registered for players to
        // know it.
        addMedia(file.getPath(), durationMs);
        return file;
    }

    /** The device's knowledge of a media file: its duration for MediaPlayer and the retriever. */
    public static void addMedia(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(durationMs));
    }
}
