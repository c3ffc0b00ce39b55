/*
 * Robolectric tests of the result screen, opened on a small file named 2.mp3 in the app's storage
 * directory. Saving must copy it into the public AudioDankifier folder under the next unused
 * DankAudioN.mp3 name and announce the copy to the media scanner. Sharing must go out through a
 * chooser, either as a content URI or as plain text, and feedback must lead to the app's store
 * page.
 */
package com.eltano.audiodankifier;

import static com.eltano.audiodankifier.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import app.fragments.ResultFragment;
import app.media.StorageUtils;

import com.eltano.audiodankifier.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {

    private MainActivity activity;
    private File result;
    private View view;

    @Before
    public void openResult() throws Exception {
        activity = start();
        result = new File(StorageUtils.getStorageDirectory(activity), "2.mp3");
        // The bytes only need to be copied and read back unchanged; the share test checks the
        // first one, 'I'.
        Files.write(result.toPath(), new byte[]{'I', 'D', '3', 4, 0});
        view = openOn(result.getPath());
    }

    /**
     * Opens the result screen on any path, existing or not, after passing the path to addMedia
     * with 1000 ms.
     */
    private View openOn(String path) {
        addMedia(path, 1000);
        Bundle arguments = new Bundle();
        arguments.putString("outputAudioPath", path);
        return open(activity, new ResultFragment(), arguments).getView();
    }

    @Test
    public void saveCopiesToTheNextFreeNameOnce() throws Exception {
        Spanned heading = (Spanned) ((TextView) view.findViewById(R.id.text_view_player)).getText();
        assertEquals("Your audio, DANKIFIED:", heading.toString());
        // Index 12 is the D of DANKIFIED, which must carry the orange rgb(254, 111, 0).
        ForegroundColorSpan orange = heading.getSpans(12, 13, ForegroundColorSpan.class)[0];
        assertEquals(android.graphics.Color.rgb(254, 111, 0), orange.getForegroundColor());

        File folder = Environment.getExternalStoragePublicDirectory("AudioDankifier");
        folder.mkdirs();
        // With DankAudio0.mp3 taken, the next free name is DankAudio1.mp3.
        Files.write(new File(folder, "DankAudio0.mp3").toPath(), new byte[]{1});

        click(view.findViewById(R.id.button_save));
        File saved = new File(folder, "DankAudio1.mp3");
        // The copy can end after the click returns, so the test polls up to 5 s for the first
        // toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1, 5000);
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(result.toPath()), Files.readAllBytes(saved.toPath()));
        // The first broadcast asks the media scanner to index the new copy.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        click(view.findViewById(R.id.button_save));
        // A second save of the same result is refused at once, with no waiting, and makes no
        // DankAudio2.mp3.
        assertEquals(activity.getString(R.string.file_already_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "DankAudio2.mp3").exists());

        // a result that is gone can't be copied
        view = openOn(new File(result.getParent(), "gone.mp3").getPath());
        // gone.mp3 is never written, so the copy fails; its toast is the third of the test.
        click(view.findViewById(R.id.button_save));
        waitFor(() -> ShadowToast.shownToastCount() == 3, 5000);
        assertEquals(activity.getString(R.string.file_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheAudioThroughTheFileProviderAndTheAppAsText() throws Exception {
        click(view.findViewById(R.id.button_share_audio));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/mp3", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The storage directory is served by the FileProvider under the path cache, and the
        // resolver must open the URI back to the file's bytes.
        assertEquals("content://com.eltano.audiodankifier.provider/cache/2.mp3", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals('I', in.read());
        }

        click(view.findViewById(R.id.button_share_app));
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.share_app_message), share.getStringExtra(Intent.EXTRA_TEXT));

        // nothing to share once the file is gone
        result.delete();
        click(view.findViewById(R.id.button_share_audio));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void feedbackOpensThisAppsStorePage() {
        click(view.findViewById(R.id.button_feedback));
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(feedback.isShowing());
        assertEquals(activity.getString(R.string.feedback_title), shadowOf(feedback).getTitle().toString());

        // The positive button opens the store listing for the app's package id.
        click(feedback.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.eltano.audiodankifier"), store.getData());
    }
}
