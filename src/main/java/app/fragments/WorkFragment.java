/*
 * Runs one of four audio effects on the chosen file and shows its progress. A single audioButton
 * switches between two listeners. StartButtonListener reads the path and selection times from the
 * arguments and gives the job to FFmpegHelper with a main-thread Handler; StopButtonListener
 * cancels the job. Handler messages update the progress, restore the controls after an error, or
 * call onProcessingComplete, which hands a ResultFragment to MainActivity. Choosing any effect
 * other than common fry asks a non-premium user without a recent ad watch to view a rewarded ad,
 * and the reward callback selects the chosen effect again.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.media.AppPrefs;
import app.media.ffmpeg.FFmpegHelper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.eltano.audiodankifier.R;
import com.eltano.audiodankifier.activities.MainActivity;
import com.eltano.audiodankifier.utils.ui.layouts.RadioGridGroup;

public class WorkFragment extends Fragment {

    //region: Listeners
    private StartButtonListener dankifyClickListener;
    private StopButtonListener stopClickListener;
    /**
     * Starts a job only when FFmpegHelper reports none running, so a tap during a run does nothing
     * here.
     */
    private class StartButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!FFmpegHelper.isRunning()) {
                // Show the progress
                showProgress();
                // The seek bar's progress starts at 0 and is shifted by one, so its lowest
                // position gives intensity 1.
                FFmpegHelper.setIntensity(dankinessSeekBar.getProgress() + 1);


                // Start and end arrive in milliseconds and are divided by 1000f below, e.g. 1500
                // becomes 1.5 seconds for FFmpegHelper.
                String audioInputPath = getArguments().getString("inputAudioPath");
                int startTime = getArguments().getInt("userSelectedStartPosition");
                int endTime = getArguments().getInt("userSelectedStopPosition");

                // Messages come from FFmpeg: what 0 carries a percentage in arg1, what 1
                // signals that processing has finished, and what 2 that a step failed.
                Handler handler = new Handler(Looper.getMainLooper()) {

                    // The Handler is bound to the main looper, so these UI updates run on the main
                    // thread whichever thread FFmpegHelper posts from.
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                setProgress(msg.arg1);
                                break;
                            case 1:
                                onProcessingComplete();
                                break;
                            case 2:
                                // On failure the screen goes back to its idle state: progress
                                // hidden, effect controls enabled and the start listener restored.
                                progressLayout.setVisibility(View.INVISIBLE);
                                enableEffectControls();
                                showStartButton();
                                Toast.makeText(view.getContext(), R.string.error_try_again, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                super.handleMessage(msg);
                        }
                    }
                };
                // The checked radio button picks the FFmpegHelper method; effectName is used only
                // for the analytics event.
                String effectName = "";
                switch (effectsRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.vibratoRadioButton:
                        FFmpegHelper.vibrato(audioInputPath, startTime / 1000f, endTime / 1000f, handler);
                        effectName = "Vibrato";
                        break;
                    case R.id.commonFryRadioButton:
                        FFmpegHelper.commonFry(audioInputPath, startTime / 1000f, endTime / 1000f, handler);
                        effectName = "Common fry";
                        break;
                    case R.id.earRageRadioButton:
                        FFmpegHelper.earRage(audioInputPath, startTime / 1000f, endTime / 1000f, handler);
                        effectName = "Ear rage";
                        break;
                    case R.id.bassBoostRadioButton:
                        FFmpegHelper.bassBoost(audioInputPath, startTime / 1000f, endTime / 1000f, handler);
                        effectName = "Bass boost";
                        break;
                }

                // Logged after the job has been handed to FFmpegHelper, with the name the switch
                // chose.
                logDankifyEvent(effectName);

                // Disable all user controls while doing stuff
                disableEffectControls();
                // From here the same button cancels the job; the error branch of the Handler and
                // the stop listener switch it back.
                showStopButton();
            }
        }
    }
    private class StopButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Crashlytics.log(Log.DEBUG, "StopButtonOnClickListener", "Stop button pressed");
            // Cancel is requested first, then the screen returns to idle at once, without waiting
            // for a message from the job.
            FFmpegHelper.cancel();
            progressLayout.setVisibility(View.INVISIBLE);
            enableEffectControls();
            showStartButton();
        }
    }
    //endregion

    //region: General
    private Button audioButton;
    /**
     * Its position sets the effect intensity and is also logged.
     */
    private SeekBar dankinessSeekBar;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressLayout;
    /**
     * Its checked id picks the effect, and its check-change listener runs the ad gate in
     * onEffectSelected.
     */
    private RadioGridGroup effectsRadioGroup;
    //endregion

    //region: Ads
    private int pendingEffectId;
    //endregion

    //region: UI
    private void showStartButton() {
        audioButton.setText(R.string.audio_button_start);
        // Both listeners are reassigned each time a view is created.
        audioButton.setOnClickListener(dankifyClickListener);
    }

    private void showStopButton() {
        audioButton.setText(R.string.audio_button_stop);
        audioButton.setOnClickListener(stopClickListener);
    }

    /**
     * Resets to 0% before showing, so the value from an earlier run is not seen.
     */
    private void showProgress() {
        setProgress(0);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Public so the Handler can pass arg1 here; the number is shown as is, e.g. 42 gives 42%.
     */
    public void setProgress(int percentage) {
        progressBar.setProgress(percentage);
        progressText.setText(percentage + "%");
    }

    private void setEffectControlsEnabled(boolean enabled) {
        // Every child of the radio grid is toggled by id, along with the seek bar, so effect and
        // intensity cannot change during a run.
        for (int id : effectsRadioGroup.getChildrenIDs()) {
            effectsRadioGroup.findViewById(id).setEnabled(enabled);
        }
        dankinessSeekBar.setEnabled(enabled);
    }

    private void enableEffectControls() {
        setEffectControlsEnabled(true);
    }

    private void disableEffectControls() {
        setEffectControlsEnabled(false);
    }
    //endregion

    //region: Callbacks
    public void onProcessingComplete() {
        // Called from the Handler on completion; the output path comes from FFmpegHelper, not from
        // the message.
        Crashlytics.log(Log.DEBUG, "WorkFragment", "onSuccess()");
        // Send output path and switch to summary screen
        Bundle arguments = new Bundle();

        arguments.putString("outputAudioPath" , FFmpegHelper.getOutputPath());

        Fragment summaryFragment = new ResultFragment();
        summaryFragment.setArguments(arguments);
        // Skipped when the fragment is no longer attached to an activity. Otherwise the
        // ResultFragment is handed to MainActivity.addDeferredFragment for R.id.fragment_container
        // instead of being committed here.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).addDeferredFragment(
                    R.id.fragment_container,
                    summaryFragment
            );
        }
    }
    //endregion

    //region: Ads
    private void onEffectSelected(RadioGridGroup group, int selectedId) {
        // The button is disabled on entry and enabled again before returning, even while the
        // dialog stays open.
        audioButton.setEnabled(false);
        // isChecked limits the gate to a button that is actually checked. Common fry is free; any
        // other effect is gated unless an ad was watched recently or the user is premium.
        boolean shouldAskToWatch = ((RadioButton)
                group.findViewById(selectedId)).isChecked()
                && !AppPrefs.isAdWatchedRecently(getContext())
                && !AppPrefs.isPremium(getContext())
                && selectedId != R.id.commonFryRadioButton;

        if (shouldAskToWatch) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
            // The chosen effect is remembered and the selection falls back to common fry. If
            // checkRadioButton calls this method again, the common fry id fails the gate, so no
            // second dialog opens.
            pendingEffectId = selectedId;
            effectsRadioGroup.checkRadioButton(R.id.commonFryRadioButton);
            dialogBuilder.setTitle(getString(R.string.premium_effect_title))
                    .setMessage(getString(R.string.premium_effect_body))
                    .setPositiveButton(getString(R.string.premium_effect_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // The ad object belongs to MainActivity. If it has not
                                    // finished loading, the user only gets a toast and stays on
                                    // common fry.
                                    RewardedVideoAd rewardedAd = ((MainActivity) getActivity()).getRewardedAd();
                                    if (rewardedAd.isLoaded()) {
                                        rewardedAd.show();
                                    } else {
                                        Toast.makeText(getContext(),
                                                getString(R.string.ad_not_loaded_error),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                // Cancel leaves the selection on common fry.
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                }
                            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        audioButton.setEnabled(true);
    }
    //endregion

    //region: Analytics
    private void logDankifyEvent(String effectName) {
        Bundle eventBundle = new Bundle();
        // DankLevel is the raw seek bar progress, one less than the intensity given to
        // FFmpegHelper: progress 4 is logged as 4 while the intensity is 5.
        eventBundle.putInt("DankLevel", dankinessSeekBar.getProgress());
        eventBundle.putString("Effect", effectName);
        ((MainActivity) getActivity()).getAnalytics().logEvent("dankify_pressed", eventBundle);
    }
    //endregion

    //region: Fragment events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, "WorkFragment", "onCreate()");

        // FFmpegHelper is initialized each time the fragment is created, before any view can start
        // a job.
        FFmpegHelper.initialize(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, "WorkFragment", "onCreateView()");


        // Initializing general controls
        View view = inflater.inflate(R.layout.fragment_work, container, false);
        audioButton = view.findViewById(R.id.audioButton);
        dankinessSeekBar = view.findViewById(R.id.danknessLevelSeekBar);
        progressBar = view.findViewById(R.id.progressBarProcessing);
        progressText = view.findViewById(R.id.indicadorPorcentaje);
        progressLayout = view.findViewById(R.id.progressLayout);
        effectsRadioGroup = view.findViewById(R.id.effectsRadioGroup);

        // Creating the start and stop button listeners
        dankifyClickListener = new StartButtonListener();
        stopClickListener = new StopButtonListener();

        setProgress(0);

        // Deciding how to deal with effect selection after watching an ad
        effectsRadioGroup.setOnCheckedChangeListener(
                (group, checkedId) -> onEffectSelected(group, checkedId));


        // Setting up ad callback
        final MainActivity activity = (MainActivity) getActivity();

        // The listener is set on MainActivity's shared ad each time a view is created, replacing
        // any earlier listener, so callbacks act on this fragment's current controls.
        activity.getRewardedAd().setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The watch is recorded first and the pending effect is checked after it, so when
                // onEffectSelected runs again for that id the watch is already stored.
                AppPrefs.markAdWatched(getContext());
                effectsRadioGroup.checkRadioButton(pendingEffectId);
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A new ad is loaded after each close so one can be ready for the next gated
                // effect.
                activity.loadRewardedAd();
            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // A failed load starts another load at once.
                activity.loadRewardedAd();
            }
        });

        // Every new view starts with the button in its start state.
        audioButton.setOnClickListener(dankifyClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.DEBUG, "WorkFragment", "onResume()");
        // The shown percentage goes back to 0 each time the screen resumes.
        setProgress(0);
    }
    //endregion
}
