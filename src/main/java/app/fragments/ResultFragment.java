/*
 * Shows the processed audio in a read-only MediaPlayerView and offers saving, sharing the audio,
 * sharing the app, and a feedback dialog. onCreate reads the output path from the
 * "outputAudioPath" argument. onCreateView then gives that path to the player, may show an
 * interstitial ad, and sets up the buttons and the coloured title. Saving copies the file through
 * FileCopyTask to the next free DankAudio<n>.mp3 name in a public AudioDankifier directory and
 * asks the media scanner to index it. After that, isSaved makes the save button show a toast
 * instead of saving again.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.media.AppPrefs;
import app.media.FileCopyTask;
import app.media.ui.dialog.AlertDialogBuilder;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.InterstitialAd;
import com.eltano.audiodankifier.R;
import com.eltano.audiodankifier.activities.MainActivity;
import com.eltano.audiodankifier.utils.ui.mediaplayer.MediaPlayerView;

import java.io.File;

/**
 * Result section, music player.
 */
public class ResultFragment extends Fragment {
    /**
     * Set by saveFile; once true, the save button only shows a toast, so the button copies the
     * result at most once per fragment instance.
     */
    private boolean isSaved = false;
    /**
     * Path of the processed audio from the "outputAudioPath" argument; saveFile copies it and
     * shareAudio sends it.
     */
    private String audioPath;

    // View
    private ImageButton saveButton;
    private ImageButton shareAudioButton;
    private ImageButton feedbackButton;
    private Button shareAppButton;
    private MediaPlayerView playerView;

    // Dialogs
    private AlertDialog feedbackDialog;

    /**
     * Must run after the layout is inflated, since it looks up the four buttons in view. The
     * feedback dialog is built once here and only shown on click.
     */
    private void initializeUI(View view) {
        Crashlytics.log(Log.DEBUG, "ResultFragment", "initializeUI()");
        // Initialize feedback dialog
        feedbackDialog = new AlertDialogBuilder(getContext()).create();

        // Link XML button views to objects
        shareAppButton = view.findViewById(R.id.button_share_app);
        shareAudioButton = view.findViewById(R.id.button_share_audio);
        saveButton = view.findViewById(R.id.button_save);
        feedbackButton = view.findViewById(R.id.button_feedback);

        // Declare listener actions
        shareAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAudio();
            }
        });

        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSaved) {
                    saveFile();
                } else {
                    Toast.makeText(getContext(), getString(R.string.file_already_saved), Toast.LENGTH_LONG).show();
                }

            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackDialog.show();
            }
        });
    }

    /**
     * Probes DankAudio0.mp3, DankAudio1.mp3 and so on, returning the first path with no existing
     * file: with 0 and 1 present it returns DankAudio2.mp3. The loop has no upper bound.
     */
    private String getOutputPath() {
        Crashlytics.log(Log.DEBUG, "ResultFragment", "getOutputPath()");
        String outputDir = Environment.getExternalStoragePublicDirectory("AudioDankifier").toString();

        File dir = new File(outputDir);

        // mkdir creates only this one directory level, directly under the public external storage
        // root.
        if (!dir.exists())
            dir.mkdir();

        for (int i = 0; ; i++) {
            String output = outputDir + "/DankAudio" + i + ".mp3";
            File file = new File(output);
            if (!file.exists()) {
                return output;
            }
        }

    }

    //Make awesome DANKIFIED text view for user ;D
    private void initializePlayerTextView(View view) {
        Crashlytics.log(Log.DEBUG, "ResultFragment", "initializePlayerTextView()");
        // Set text colors
        Spannable have = new SpannableString("Your audio, ");
        Spannable dank = new SpannableString("DANKIFIED");
        Spannable end = new SpannableString(":");

        have.setSpan(new ForegroundColorSpan(Color.WHITE), 0, have.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dank.setSpan(new ForegroundColorSpan(Color.rgb(254, 111, 00)), 0, dank.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        end.setSpan(new ForegroundColorSpan(Color.WHITE), 0, end.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Player textView
        TextView playerTextView = view.findViewById(R.id.text_view_player);

        // Append phrase stuff
        playerTextView.append(have);
        playerTextView.append(dank);
        playerTextView.append(end);
    }

    public void saveFile() {
        Crashlytics.log(Log.DEBUG, "ResultFragment", "saveFile()");

        // Audio files
        File localAudio = new File(audioPath);
        // The destination name comes from getOutputPath; FileCopyTask is given the source first
        // and the destination second.
        File sharedAudio = new File(getOutputPath());

        // Copy audio
        new FileCopyTask(getActivity().getApplicationContext()).execute(localAudio, sharedAudio);

        // Media scanner
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(sharedAudio);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);

        // We are saved
        isSaved = true;
    }

    /**
     * Shares only a text message from resources through a chooser; the analytics event is logged
     * before the chooser opens, whether or not the user completes the share.
     */
    public void shareApp() {
        Crashlytics.log(Log.DEBUG, "ResultFragment", "shareApp()");
        // Logging stat
        ((MainActivity) getActivity()).getAnalytics().logEvent("app_shared", new Bundle());

        // Send app itself
        Intent intent = new Intent(Intent.ACTION_SEND);
        String appMessage = getString(R.string.share_app_message);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, appMessage);
        startActivity(Intent.createChooser(intent, "Share this app"));
    }

    /**
     * Shares nothing when the output file is missing. Otherwise it builds a content Uri through
     * the FileProvider whose authority is the package name plus ".provider", and grants the
     * receiving app read access to it.
     */
    public void shareAudio() {
        Crashlytics.log(Log.DEBUG, "ResultFragment", "shareAudio()");
        // Logging stat
        ((MainActivity) getActivity()).getAnalytics().logEvent("audio_shared", new Bundle());

        // Share output audio
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File audioFile = new File(audioPath);
        Uri audioFileUri;
        if (audioFile.exists()) {
            shareIntent.setType("application/mp3");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Get Audio file Uri
            audioFileUri = FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider",
                    audioFile
            );

            shareIntent.putExtra(Intent.EXTRA_STREAM, audioFileUri);
            startActivity(Intent.createChooser(shareIntent, "Share Audio"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, "ResultFragment", "onCreate()");
        // Read in onCreate so that audioPath is set before onCreateView hands it to the player.
        audioPath = getArguments().getString("outputAudioPath");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        Crashlytics.log(Log.DEBUG, "ResultFragment", "onCreateView()");
        // Layout
        View view = inflater.inflate(R.layout.fragment_result, container, false);

        // Initialize MediaPlayerView and set audio
        playerView = view.findViewById(R.id.media_player_view);
        playerView.setMediaPath(audioPath);

        // Set observer
        playerView.observeLifecycle(getLifecycle());

        // Set range selector
        playerView.setEditorMode(false);

        // Ads
        InterstitialAd interstitialAd = ((MainActivity) getActivity()).getInterstitialAd();

        // The ad is shown only when one has already loaded and the user is not premium; nothing
        // waits for a load.
        if (interstitialAd.isLoaded() && !AppPrefs.isPremium(getContext()))
            interstitialAd.show();

        // Initialize UI
        initializeUI(view);

        // Initialize player textView
        initializePlayerTextView(view);

        return view;
    }
}
