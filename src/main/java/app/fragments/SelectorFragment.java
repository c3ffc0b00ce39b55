/*
 * Home screen that offers two ways to get audio, picking an existing file or recording a new one,
 * plus buttons that open related apps. Both audio buttons disable themselves and call
 * PermissionHelper.requestPermissions with request code 0 or 1. The system result arrives in
 * onRequestPermissionsResult and is passed to PermissionHelper together with this fragment as
 * PermissionListener. In onPermissionGranted the code picks which fragment replaces this one in
 * R.id.fragment_container, and onResume enables both buttons again. onCreateView also shows
 * first-run welcome dialogs and a one-time promotion dialog, each gated by its own AppPrefs flag.
 */
package app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media.AppPrefs;
import app.media.permissions.PermissionListener;
import app.media.permissions.PermissionHelper;
import app.media.ui.dialogs.ChainedDialogBuilder;

import com.crashlytics.android.Crashlytics;
import com.eltano.audiodankifier.R;

public class SelectorFragment extends Fragment implements PermissionListener {

    //region General
    private ImageButton openAudioButton;
    /**
     * Both audio buttons are fields so each click handler can disable the other one and onResume
     * can enable both again.
     */
    private ImageButton recordAudioButton;
    //endregion

    //region App launchers

    private void openDeepFryerApp(View v) {
        launchOrInstallApp("teovogel.deepfryer");
    }

    private void openTextDankifierApp(View v) {
        launchOrInstallApp("com.dankstudios.textdankifier");
    }

    /**
     * Same target as openTextDankifierApp, but with the DialogInterface.OnClickListener signature
     * so it can serve as the promotion dialog's positive button handler.
     */
    private void openTextDankifierFromDialog(DialogInterface dialogInterface, int i) {
        launchOrInstallApp("com.dankstudios.textdankifier");
    }

    /**
     * Starts the package's launcher activity, or opens its store page when that fails. Any
     * exception from getting or starting the launch intent goes to the store branch. A package
     * that is not installed gives a null launch intent, which also ends there. Does nothing when
     * the fragment has no context, for example after it was detached.
     */
    private void launchOrInstallApp(String packageName) {
        if (getContext() == null) return;

        try {
            Intent appIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(appIntent);
        } catch (Exception ignored) {
            // App not installed: open its store page instead
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    private void openVideoDankifierApp(View v) {
        launchOrInstallApp("com.dankstudios.videodankifier");
    }

    //endregion

    //region UI

    private void openAudioPicker() {
        // Replaces this fragment with the song picker and adds the transaction to the back stack,
        // so Back returns here and onResume enables the buttons again.
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "openAudioPicker()");

        Fragment filesFragment = new SongPickerFragment();
        filesFragment.setArguments(new Bundle());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, filesFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same back-stack replacement as openAudioPicker, but it shows the recorder.
     */
    public void openAudioRecorder() {
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "openAudioRecorder()");

        Fragment recorderFragment = new RecorderFragment();
        recorderFragment.setArguments(new Bundle());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, recorderFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    //endregion

    //region Callbacks

    @Override
    public void onPermissionDenied(int requestCode) {
        // Only a toast is shown; the audio buttons stay disabled until the next onResume.
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "onFailure()");
        Toast.makeText(getContext(), getString(R.string.permissions_missing), Toast.LENGTH_SHORT).show();
    }

    /**
     * requestCode is the value given to requestPermissions in onCreateView. 0 (storage only) opens
     * the picker, 1 (storage and microphone) opens the recorder, and any other code does nothing.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "onSuccess()");

        switch (requestCode) {
            case 0:
                openAudioPicker();
                break;
            case 1:
                openAudioRecorder();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_selector, container, false);
        openAudioButton = view.findViewById(R.id.openAudioButton);
        recordAudioButton = view.findViewById(R.id.recordAudioButton);

        // The three app buttons use method references that all end in launchOrInstallApp.
        view.findViewById(R.id.vd_button).setOnClickListener(this::openVideoDankifierApp);
        view.findViewById(R.id.df_button).setOnClickListener(this::openDeepFryerApp);
        view.findViewById(R.id.td_button).setOnClickListener(this::openTextDankifierApp);

        openAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled before the request so a second tap cannot start
                // another request or navigation while the first is pending.
                openAudioButton.setEnabled(false);
                recordAudioButton.setEnabled(false);

                PermissionHelper.requestPermissions(0, SelectorFragment.this, SelectorFragment.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        });

        recordAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAudioButton.setEnabled(false);
                openAudioButton.setEnabled(false);

                // Recording also needs the microphone, hence the second permission and the
                // separate request code 1.
                PermissionHelper.requestPermissions(1, SelectorFragment.this, SelectorFragment.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
            }
        });

        // Built first because the welcome dialog's builder receives it through chainDialog; only
        // dialogWelcome is shown directly here.
        AlertDialog dialogWelcomeDev = new ChainedDialogBuilder(getContext())
                .setTitle(getString(R.string.welcome_dev_title))
                .setMessage(getString(R.string.welcome_dev_message)).create();

        AlertDialog dialogWelcome = new ChainedDialogBuilder(getContext())
                .chainDialog(dialogWelcomeDev)
                .setTitle(getString(R.string.welcome_app_title))
                .setMessage(getString(R.string.welcome_app_message)).create();
        // The flag is cleared right after show(), so later runs of onCreateView, such as after
        // Back returns here, skip the welcome.
        if (AppPrefs.isFirstRun(getContext())) {
            dialogWelcome.show();
            AppPrefs.setFirstRun(getContext(), false);
        }
        // The promotion dialog follows the same one-time pattern with its own flag; its positive
        // button launches or installs the promoted app.
        if (AppPrefs.isFirstVideoAd(getContext())) {
            AlertDialog.Builder builderTD = new AlertDialog.Builder(getContext())
                    .setIcon(getResources().getDrawable(R.drawable.logo_td))
                    .setTitle(getString(R.string.try_our_new_app))
                    .setMessage(getString(R.string.text_dankifier_description))
                    .setPositiveButton(getString(R.string.open_in_play_store), this::openTextDankifierFromDialog);
            AlertDialog dialogTDApp = builderTD.create();
            dialogTDApp.show();
            AppPrefs.setFirstVideoAd(getContext(), false);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "onRequestPermissionResult()");
        // The fragment is passed as the PermissionListener for onPermissionGranted and
        // onPermissionDenied above.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, getContext(), SelectorFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.log(Log.DEBUG, "SelectorFragment", "onResume()");
        // Undoes the disabling done by the click handlers, so the buttons work again after a
        // permission dialog closes or after Back returns to this screen.
        openAudioButton.setEnabled(true);
        recordAudioButton.setEnabled(true);
    }

    //endregion

}
