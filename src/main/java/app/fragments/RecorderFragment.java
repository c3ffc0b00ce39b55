package app.fragments;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media.StorageUtils;

import com.crashlytics.android.Crashlytics;
import com.eltano.audiodankifier.R;

public class RecorderFragment extends Fragment {

    private MediaRecorder recorder = null;
    private ImageButton recordButton = null;
    private boolean isRecording = false;
    private String outputPath;

    private void startRecording() {
        Crashlytics.log(Log.DEBUG, "RecorderFragment", "startRecording()");

        // Disable button immediately
        recordButton.setEnabled(false);

        // Create a new recorder
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 44100 Hz sampling; the bit rate 705600 equals 44100 × 16 bits × 1 channel.
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(705600);
        recorder.setOutputFile(outputPath);
        // The encoder is set after the output file, and prepare follows all setters.
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

        try {
            // Try to play media recorder
            recorder.prepare();
            recorder.start();

        } catch (IllegalStateException e) {
            // Microphone is being used by another app
            Crashlytics.logException(e);
            // On failure setIdleState releases the recorder and re-enables the button, and
            // isRecording stays false.
            Toast.makeText(getContext(), getString(R.string.microphone_being_used), Toast.LENGTH_LONG).show();
            setIdleState();
            return;

        } catch (Exception e) {
            // Handle all exceptions
            Crashlytics.logException(e);
            Toast.makeText(getContext(), getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            setIdleState();
            return;
        }

        // Now we are recording
        isRecording = true;

        // Enable button after recorder started
        recordButton.setImageResource(R.drawable.ic_stop);
        recordButton.setEnabled(true);

    }

    private void stopRecording() {
        Crashlytics.log(Log.DEBUG, "RecorderFragment", "stopRecording()");

        // Disable record button
        recordButton.setEnabled(false);

        // stop can throw when little or no audio was captured; that path resets state without
        // opening the next screen.
        try {
            // Try to stop media recorder
            recorder.stop();
        } catch (Exception e) {
            // Handle all exceptions
            Crashlytics.logException(e);
            Toast.makeText(getContext(), getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            setIdleState();
            return;
        }

        // The recorder is released before the output file is handed to PreWorkFragment.
        setIdleState();

        openPreWorkFragment();
    }

    private void openPreWorkFragment() {
        Crashlytics.log(Log.DEBUG, "RecorderFragment", "openPreWorkFragment()");

        // Send audio path
        Bundle bundle = new Bundle();
        bundle.putString("inputAudioPath", outputPath);

        // Create and initialize new PreWorkFragment
        Fragment fragment = new PreWorkFragment();
        fragment.setArguments(bundle);

        // Replace actual fragment and return to this later
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();


    }

    /**
     * Safe to call repeatedly: the recorder is released only once and then nulled.
     */
    private void setIdleState() {
        Crashlytics.log(Log.DEBUG, "RecorderFragment", "setIdleState()");

        // If mediaRecorder still exists
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        // Not recording anymore
        isRecording = false;

        // We have chanced state in UI thread, enable button again
        recordButton.setImageResource(R.drawable.ic_mic);
        recordButton.setEnabled(true);
    }

    @Override
    public void onStop() {
        // Leaving the screen ends any recording and releases the microphone.
        super.onStop();
        Crashlytics.log(Log.DEBUG, "RecorderFragment", "onStop()");
        // Restore idle state
        setIdleState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        Crashlytics.log(Log.DEBUG, "RecorderFragment", "onCreateView()");

        // Set output file
        outputPath = StorageUtils.getStorageDirectory(getActivity().getApplicationContext()) + "/audio.m4a";

        // Get record button
        recordButton = view.findViewById(R.id.recordButton);

        // Set action on record / stop
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

        // making sure we are always in idle state
        setIdleState();

        return view;
    }
}
