/*
 * Robolectric tests of the player view, which edits a start and stop inside the clip on the
 * pre-work screen and only plays on the result screen. Each test begins on a pre-work screen for a
 * 2000 ms clip. It moves the selection by touch, by the buttons or by onPositionModified, then
 * checks the slider, the texts, the play icon and the arguments the work screen gets. Playback
 * time runs on the main looper's fake clock, except in the polling test, which drives an
 * AudioPlayer on real threads.
 */
package com.eltano.audiodankifier;

import static com.eltano.audiodankifier.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.fragments.PreWorkFragment;
import app.fragments.ResultFragment;
import app.fragments.WorkFragment;

import com.eltano.audiodankifier.activities.MainActivity;
import com.eltano.audiodankifier.utils.ui.mediaplayer.AudioPlayer;
import com.eltano.audiodankifier.utils.ui.mediaplayer.MediaPlayerView;
import com.eltano.audiodankifier.utils.ui.mediaplayer.PlaybackInfoListener;
import com.eltano.audiodankifier.utils.ui.mediaplayer.PlayerControls;

import io.apptik.widget.MultiSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String AUDIO = "/music/clip.wav";

    private MainActivity activity;
    private View view;
    private MediaPlayerView player;

    @Before
    public void openPreWork() {
        // This 2000 is what the tests read back as 00:02.000, as the seekbar maximum and as the
        // stop thumb's value.
        addMedia(AUDIO, 2000);
        activity = start();
        Bundle arguments = new Bundle();
        arguments.putString("inputAudioPath", AUDIO);
        view = open(activity, new PreWorkFragment(), arguments).getView();
        player = view.findViewById(R.id.media_player_view);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Tells ic_play from ic_pause by the resource the button's drawable was created from.
     */
    private int icon() {
        return shadowOf(((ImageButton) view.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the view's private field named player by reflection, so renaming that field breaks
     * these tests only at run time.
     */
    private static boolean playing(MediaPlayerView player) {
        return ReflectionHelpers.<PlayerControls>getField(player, "player").isPlaying();
    }

    /**
     * Dispatches one event at x, halfway down the target, so the slider's own touch handling runs.
     */
    private static void touch(View target, int action, float x) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, target.getHeight() / 2f, 0));
    }

    @Test
    public void selectionGoesToWorkFragmentAndSurvivesComingBack() {
        assertEquals("00:02.000", text(R.id.audio_length_text_view));
        assertEquals(2000, ((SeekBar) view.findViewById(R.id.audioSeekbar)).getMax());
        MultiSlider slider = view.findViewById(R.id.audioMultiSlider);
        assertEquals(2000, slider.getThumb(1).getValue());

        // drag the start thumb a quarter of the way
        float radius = slider.getHeight() / 4f;
        // The track is taken to span from radius to width minus radius, so a quarter of it should
        // land near 500 of 2000 ms; the 400 to 600 window below leaves room for rounding.
        touch(slider, MotionEvent.ACTION_DOWN, radius);
        touch(slider, MotionEvent.ACTION_MOVE, radius + (slider.getWidth() - 2 * radius) / 4);
        touch(slider, MotionEvent.ACTION_UP, radius + (slider.getWidth() - 2 * radius) / 4);
        int dragged = slider.getThumb(0).getValue();
        assertTrue(dragged > 400 && dragged < 600);
        assertEquals(dragged, player.getSelectedStartPosition());

        // Each press moves a position by 100 ms, so start becomes dragged + 100 and stop 2000 -
        // 200 = 1800, shown as 00:01.800.
        click(view.findViewById(R.id.start_forward_button));
        click(view.findViewById(R.id.stop_back_button));
        click(view.findViewById(R.id.stop_back_button));
        assertEquals(dragged + 100, slider.getThumb(0).getValue());
        assertEquals("00:01.800", text(R.id.audio_length_text_view));

        click(view.findViewById(R.id.continueButton));
        Bundle arguments = shown(activity).getArguments();
        assertTrue(shown(activity) instanceof WorkFragment);
        assertEquals(AUDIO, arguments.getString("inputAudioPath"));
        assertEquals(dragged + 100, arguments.getInt("userSelectedStartPosition"));
        assertEquals(1800, arguments.getInt("userSelectedStopPosition"));

        // Going up must rebuild the player with the same selection, and not playing.
        activity.onSupportNavigateUp();
        idle();
        MediaPlayerView restored = shown(activity).getView().findViewById(R.id.media_player_view);
        assertEquals(dragged + 100, restored.getSelectedStartPosition());
        assertEquals(1800, restored.getSelectedStopPosition());
        assertFalse(playing(restored));
    }

    @Test
    public void modifierButtonsKeepTheSelectionInsideTheAudio() {
        MultiSlider slider = view.findViewById(R.id.audioMultiSlider);
        // Index 0 is the start and 1 the stop, each moved by a delta in ms. Here stop 2000 - 500 =
        // 1500, then start 0 + 4000 is held at that stop.
        player.onPositionModified(1, -500);
        player.onPositionModified(0, 4000);
        assertEquals(1500, player.getSelectedStartPosition());
        assertEquals(1500, slider.getThumb(0).getValue());

        // Start 1500 - 1600 is held at 0, and stop 1500 + 4000 is held at the clip's 2000.
        player.onPositionModified(0, -1600);
        assertEquals(0, player.getSelectedStartPosition());
        player.onPositionModified(1, 4000);
        assertEquals(2000, player.getSelectedStopPosition());
        assertEquals(2000, slider.getThumb(1).getValue());

        player.onPositionModified(0, 1000);
        // Stop 2000 - 3000 is held at the start, 1000, so the selection can shrink to nothing but
        // never turns over.
        player.onPositionModified(1, -3000);
        assertEquals(1000, player.getSelectedStopPosition());
        assertEquals(1000, player.getSelectedStartPosition());
    }

    @Test
    public void editorModeLoopsInsideTheSelectionAndAnEmptyOneDoesNotPlay() {
        // Start 0 + 2000 meets the stop, giving an empty selection, so play must change neither
        // the state nor the icon.
        player.onPositionModified(0, 2000);
        click(view.findViewById(R.id.playButton));
        assertFalse(playing(player));
        assertEquals(R.drawable.ic_play, icon());

        player.onPositionModified(0, -1500);
        player.onPositionModified(1, -1000);
        click(view.findViewById(R.id.playButton));
        assertTrue(playing(player));
        assertEquals(R.drawable.ic_pause, icon());

        // past the end of the audio the player is back at the selection's start, still playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // idleFor moves the fake clock 2500 ms at once and runs the tasks posted meanwhile.
        assertTrue(playing(player));
        assertEquals(500, ((SeekBar) view.findViewById(R.id.audioSeekbar)).getProgress());

        click(view.findViewById(R.id.playButton));
        assertFalse(playing(player));
        assertEquals(R.drawable.ic_play, icon());
    }

    @Test
    public void positionsArePolledOnceAtATimeAndNoLongerThanThePlayerLives() throws Exception {
        AtomicInteger reports = new AtomicInteger();
        AudioPlayer audio = new AudioPlayer();
        audio.setPlaybackListener(new PlaybackInfoListener() {
            public void onDurationChanged(int duration) {
            }

            public void onPositionChanged(int position) {
                reports.incrementAndGet();
            }

            public void onPlaybackCompleted() {
            }
        });
        audio.setDataSource(AUDIO);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A restart must not leave a second poller behind, which would about double the reports.
        audio.play();
        audio.pause();
        audio.play();
        long started = System.nanoTime();
        reports.set(0);
        Thread.sleep(1000);
        long elapsedMs = (System.nanoTime() - started) / 1_000_000;
        // Allows one report per 100 ms plus 2 spare, counted from the second play; for 1003 ms
        // that is 10 + 2 = 12.
        assertTrue(reports + " in " + elapsedMs + " ms", reports.get() <= elapsedMs / 100 + 2);

        audio.release();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // pool- is the default name prefix of Executors' thread factory; each such thread
            // started after the snapshot must end within 2 s of release.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void plainModePlaysToTheEndWithoutSelection() {
        addMedia("/music/result.mp3", 1000);
        Bundle arguments = new Bundle();
        arguments.putString("outputAudioPath", "/music/result.mp3");
        view = open(activity, new ResultFragment(), arguments).getView();
        player = view.findViewById(R.id.media_player_view);
        assertEquals(View.GONE, view.findViewById(R.id.position_selection_view).getVisibility());

        click(view.findViewById(R.id.playButton));
        assertEquals(R.drawable.ic_pause, icon());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms of fake time the 1000 ms file has ended and playback stays stopped, unlike
        // the editor's loop.
        assertFalse(playing(player));
        assertEquals(R.drawable.ic_play, icon());
    }
}
