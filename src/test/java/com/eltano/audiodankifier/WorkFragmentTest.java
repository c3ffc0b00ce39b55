/*
 * Robolectric tests of the effect screen, run against real ffmpeg work. Setup writes a 2-second
 * WAV, narrows the selection on the pre-work screen to 500 to 1900 ms, and continues to the work
 * screen. The tests check each effect's command and output, the progress reports, stopping,
 * failure, a job that ends while the activity is stopped, the ad gate on premium effects, and how
 * FFmpegQueue splits commands. Outputs are decoded with an ffmpeg binary on the machine's PATH, so
 * the effect test needs one installed.
 */
package com.eltano.audiodankifier;

import static com.eltano.audiodankifier.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;

import app.fragments.PreWorkFragment;
import app.fragments.ResultFragment;
import app.fragments.WorkFragment;
import app.media.AppPrefs;
import app.media.StorageUtils;
import app.media.ffmpeg.FFmpegHelper;
import app.media.queue.FFmpegQueue;

import com.eltano.audiodankifier.activities.MainActivity;
import com.eltano.audiodankifier.utils.ui.layouts.RadioGridGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkFragmentTest {

    private File input;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View view;

    @Before
    public void openWork() throws Exception {
        input = writeWav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "my clip.wav"), 2000);
        // The controller is kept so one test can pause, stop and resume the activity.
        controller = start(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        // The effect test expects every result at this path.
        addMedia(StorageUtils.getStorageDirectory(activity) + "/2.mp3", 2000);
        Bundle arguments = new Bundle();
        arguments.putString("inputAudioPath", input.getPath());
        View preWork = open(activity, new PreWorkFragment(), arguments).getView();
        // One stop back and five start forwards, 100 ms each, leave a selection from 0 + 500 to
        // 2000 - 100: the 0.500 to 1.900 trim the commands must contain.
        click(preWork.findViewById(R.id.stop_back_button));
        for (int i = 0; i < 5; i++) {
            preWork.findViewById(R.id.start_forward_button).performClick();
        }
        click(preWork.findViewById(R.id.continueButton));
        view = shown(activity).getView();
    }

    private Button audioButton() {
        return view.findViewById(R.id.audioButton);
    }

    /** The result's samples, decoded by the machine's ffmpeg. */
    private static short[] decode(String path) throws Exception {
        // Decodes to raw mono 16-bit little-endian samples at 44100 Hz on stdout. The output is
        // read fully before waitFor, so the process cannot stall on a full pipe, and a non-zero
        // exit fails the test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-ac", "1", "-ar", "44100", "-")
                .start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ffmpeg.getInputStream()) {
            in.transferTo(bytes);
        }
        assertEquals(0, ffmpeg.waitFor());
        short[] samples = new short[bytes.size() / 2];
        ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static double rms(short[] samples, double fromSeconds, double toSeconds) {
        double sum = 0;
        // Seconds become sample indexes at 44100 per second, so 0.1 to 0.4 s covers samples 4410
        // to 17639. from must be below to, and to must lie within the array, or the result is NaN
        // or an index error.
        int from = (int) (fromSeconds * 44100), to = (int) (toSeconds * 44100);
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void eachEffectTurnsTheSelectedRangeIntoAnMp3() throws Exception {
        // Premium is on so the paid effects are chosen without the ad dialog that the premium test
        // expects.
        AppPrefs.setPremium(true, activity);
        // Each row is a radio button and a dankness level, matched by index to the filter text its
        // command must contain.
        int[][] effects = {
                {R.id.commonFryRadioButton, 9}, {R.id.vibratoRadioButton, 48},
                {R.id.earRageRadioButton, 34}, {R.id.bassBoostRadioButton, 35}};
        String[] filters = {"volume=30,bass=g=20,", "vibrato=f=8[", "equalizer=f=1250:width_type=h:width=725:g=35[",
                "equalizer=f=1:width_type=h:width=250:g=38["};
        for (int e = 0; e < effects.length; e++) {
            // Looked up again on each pass, since coming back from the result screen shows a new
            // view.
            view = shown(activity).getView();
            click(view.findViewById(effects[e][0]));
            assertEquals(effects[e][0], ((RadioGridGroup) view.findViewById(R.id.effectsRadioGroup)).getCheckedRadioButtonId());
            ((SeekBar) view.findViewById(R.id.danknessLevelSeekBar)).setProgress(effects[e][1]);
            // Cleared so that get(0) below is this pass's command.
            ShadowLog.clear();

            click(audioButton());
            // While a job runs, the button reads stop, the progress shows, and the effect and
            // level controls are locked.
            assertEquals(View.VISIBLE, view.findViewById(R.id.progressLayout).getVisibility());
            assertEquals(activity.getString(R.string.audio_button_stop), audioButton().getText().toString());
            assertFalse(view.findViewById(R.id.vibratoRadioButton).isEnabled());
            assertFalse(view.findViewById(R.id.danknessLevelSeekBar).isEnabled());
            String command = ShadowLog.getLogsForTag("FFmpeg command").get(0).msg;
            assertTrue(command, command.contains(filters[e]));
            assertTrue(command, command.contains("atrim=start=0.500:end=1.900"));

            // Real encoding runs here, hence the wait of up to 20 s.
            waitFor(() -> shown(activity) instanceof ResultFragment, 20000);
            String output = shown(activity).getArguments().getString("outputAudioPath");
            assertEquals(StorageUtils.getStorageDirectory(activity) + "/2.mp3", output);
            short[] samples = decode(output);
            // The output keeps the clip's full 2 s, within 0.1 s, and not only the trimmed part.
            assertEquals(2.0, samples.length / 44100.0, 0.1);
            if (e == 0) {
                // common fry makes the selection loud and leaves the rest as it was
                double before = rms(samples, 0.1, 0.4), inside = rms(samples, 0.7, 1.7), after = rms(samples, 1.95, 2.0);
                assertEquals(5657, before, 600);
                assertEquals(5657, after, 600);
                assertTrue(inside > 3 * before);
            }
            activity.onSupportNavigateUp();
            idle();
        }
    }

    @Test
    public void progressCountsBothCommandsUpToAHundred() throws Exception {
        List<Integer> progress = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with what 0 carry progress in arg1; any other what is recorded as -1
                // and ends the wait.
                progress.add(msg.what == 0 ? msg.arg1 : -1);
            }
        };
        FFmpegHelper.initialize(activity);
        FFmpegHelper.commonFry(input.getPath(), 0.5, 1.5, handler);
        waitFor(() -> progress.contains(-1), 20000);

        // Integer.valueOf makes this remove the value -1, not the element at index -1, and only
        // its first copy.
        progress.remove(Integer.valueOf(-1));
        // Progress must pass exactly 50, end between 99 and 102, and never go down.
        assertTrue(progress.toString(), progress.contains(50));
        int last = progress.get(progress.size() - 1);
        assertTrue(progress.toString(), last >= 99 && last <= 102);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
    }

    @Test
    public void stopAndGoingBackCancelTheJob() throws Exception {
        // When stop follows right after start, the screen goes back to idle at once.
        click(audioButton());
        click(audioButton());
        assertFalse(FFmpegHelper.isRunning());
        assertEquals(activity.getString(R.string.audio_button_start), audioButton().getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(view.findViewById(R.id.vibratoRadioButton).isEnabled());
        File mp3 = new File(StorageUtils.getStorageDirectory(activity), "2.mp3");
        // Real time passes and then queued tasks run, so a late finish would show as a result
        // screen or as a 2.mp3 file.
        Thread.sleep(1000);
        idle();
        assertTrue(shown(activity) instanceof WorkFragment);
        assertFalse(mp3.exists());

        click(audioButton());
        // Going up while a job runs also cancels it, and 1.5 s later nothing has moved the screen
        // or written the file.
        activity.onSupportNavigateUp();
        idle();
        assertFalse(FFmpegHelper.isRunning());
        assertTrue(shown(activity) instanceof PreWorkFragment);

        Thread.sleep(1500);
        idle();
        assertTrue(shown(activity) instanceof PreWorkFragment);
        assertFalse(mp3.exists());
    }

    @Test
    public void aFailedStepEndsTheJobAndSaysSo() throws Exception {
        // Text in place of audio makes the ffmpeg step fail.
        Files.write(input.toPath(), "not audio".getBytes());
        click(audioButton());
        waitFor(() -> !FFmpegHelper.isRunning(), 20000);
        assertEquals(activity.getString(R.string.audio_button_start), audioButton().getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(view.findViewById(R.id.vibratoRadioButton).isEnabled());
        assertEquals(activity.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof WorkFragment);
    }

    @Test
    public void aJobFinishedWhileStoppedOpensTheResultOnResume() throws Exception {
        click(audioButton());
        // The job finishes while the activity is stopped; the screen must not change until start
        // and resume.
        controller.pause().stop();
        File mp3 = new File(StorageUtils.getStorageDirectory(activity), "2.mp3");
        waitFor(() -> mp3.exists() && !FFmpegHelper.isRunning(), 20000);
        assertTrue(shown(activity) instanceof WorkFragment);

        controller.start().resume();
        idle();
        assertTrue(shown(activity) instanceof ResultFragment);
    }

    @Test
    public void premiumEffectsAskForAnAdUnlessWatchedRecently() {
        RadioGridGroup effects = view.findViewById(R.id.effectsRadioGroup);
        // Tapping a premium effect asks first and leaves common fry checked.
        click(view.findViewById(R.id.earRageRadioButton));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.premium_effect_title), shadowOf(dialog).getTitle().toString());
        assertEquals(R.id.commonFryRadioButton, effects.getCheckedRadioButtonId());
        assertFalse(((RadioButton) view.findViewById(R.id.earRageRadioButton)).isChecked());
        // With no ad loaded, agreeing only shows an error toast.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.ad_not_loaded_error), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.commonFryRadioButton, effects.getCheckedRadioButtonId());

        // the reward checks the pending effect, and the next choice needs no ad
        activity.getRewardedAd().getRewardedVideoAdListener().onRewarded(null);
        idle();
        assertEquals(R.id.earRageRadioButton, effects.getCheckedRadioButtonId());
        assertTrue(((RadioButton) view.findViewById(R.id.earRageRadioButton)).isChecked());
        // reset clears the last dialog, so the null below proves that bass boost showed none.
        ShadowAlertDialog.reset();
        click(view.findViewById(R.id.bassBoostRadioButton));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.id.bassBoostRadioButton, effects.getCheckedRadioButtonId());
    }

    @Test
    public void queueSplitsCommandsAndRestoresSpaces() {
        FFmpegQueue queue = new FFmpegQueue();
        // %20 in a command stands for a space inside one argument; pollNext splits on spaces and
        // restores them.
        queue.add("-i /my%20music/a%20b.wav -y out.wav");
        queue.add("-i out.wav -y out.mp3");
        assertArrayEquals(new String[]{"-i", "/my music/a b.wav", "-y", "out.wav"}, queue.pollNext());
        assertEquals(1, queue.size());
        assertEquals(1, queue.getPolledCount());
        queue.pollNext();
        assertTrue(queue.isEmpty());
        assertEquals(2, queue.getPolledCount());
        queue.clear();
        assertEquals(0, queue.getPolledCount());
    }
}
