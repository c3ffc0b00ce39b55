/*
 * Builds, in its constructor, a dialog asking for feedback with two buttons: one opens this app's
 * store listing in whatever handles a view intent, the other only closes it. Callers just create
 * and show it.
 */
package app.media.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.eltano.audiodankifier.R;

/**
 * Builds the feedback dialog: it asks for feedback and opens this app's store page.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(final Context context) {
        super(context);
        setTitle(R.string.feedback_title);
        setMessage(R.string.feedback_message);
        setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package name comes from the context, so the link follows whichever package
                // the build runs as.
                Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            }
        });
        // A null listener adds no action, so this button only dismisses the dialog.
        setNegativeButton(R.string.dialog_cancel, null);
    }
}
