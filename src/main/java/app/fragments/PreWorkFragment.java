/*
 * Previews a chosen audio file in a MediaPlayerView with range selection enabled, then passes the
 * path and selected range on to WorkFragment. The path arrives as the "inputAudioPath" argument,
 * set by the file explorer or the recorder. The continue button adds the selected start and stop
 * positions to that same Bundle before replacing this fragment. Whenever the fragment resumes,
 * including on Back from WorkFragment, any FFmpeg job is cancelled.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media.ffmpeg.FFmpegHelper;

import com.crashlytics.android.Crashlytics;
import com.eltano.audiodankifier.R;
import com.eltano.audiodankifier.utils.ui.mediaplayer.MediaPlayerView;

public class PreWorkFragment extends Fragment {

    private MediaPlayerView playerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Layout
        View view = inflater.inflate(R.layout.fragment_pre_work, container, false);
        Crashlytics.log(Log.DEBUG, "PreWorkFragment", "onCreateView()");

        // Initialize MediaPlayerView and set audio
        playerView = view.findViewById(R.id.media_player_view);
        // The arguments must hold "inputAudioPath"; opening this fragment without an arguments
        // Bundle fails here.
        playerView.setMediaPath(getArguments().getString("inputAudioPath"));

        // Set observer
        playerView.observeLifecycle(getLifecycle());

        // Set range selector
        playerView.setEditorMode(true);

        // Continue to WorkFragment
        Button continueToWork = view.findViewById(R.id.continueButton);
        continueToWork.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get Bundle with inputAudioPath
                Bundle bundle = getArguments();

                // Pass UserSelectedStart and UserSelectedStop to Bundle
                bundle.putInt("userSelectedStartPosition", playerView.getSelectedStartPosition());
                // The Bundle is this fragment's own arguments object handed on as is, so
                // WorkFragment receives inputAudioPath together with the two positions.
                bundle.putInt("userSelectedStopPosition", playerView.getSelectedStopPosition());

                // Create and initialize new WorkFragment
                Fragment fragment = new WorkFragment();
                fragment.setArguments(bundle);

                // Replace actual fragment and return to this later
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.DEBUG, "PreWorkFragment", "onResume()");

        // Cancel FFmpeg if user is back
        FFmpegHelper.cancel();

    }
}
