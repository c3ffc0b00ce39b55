/*
 * Chains dialogs: the dialog built here shows a given, already built dialog when it goes away, so
 * a sequence forms by passing each built dialog to the builder before it.
 */
package app.media.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An AlertDialog.Builder whose dialog shows the chained dialog once it is dismissed.
 */
public class ChainedDialogBuilder extends AlertDialog.Builder {

    public ChainedDialogBuilder(Context context) {
        super(context);
    }

    /**
     * A builder holds one dismiss listener, so a later call replaces the chained dialog.
     */
    public ChainedDialogBuilder chainDialog(final AlertDialog next) {
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                next.show();
            }
        });
        return this;
    }
}
