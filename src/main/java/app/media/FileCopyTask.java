/*
 * Copies one file to another on a background thread, then tells the user the outcome with a long
 * toast. execute must get the source as its first File and the destination as its second, and the
 * destination is created or overwritten.
 */
package app.media;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.eltano.audiodankifier.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Async task to copy file specified in src {@link File} object to file specified in dst {@link File} object.
 */
public class FileCopyTask extends AsyncTask<File, Void, Boolean> {

    private Context context;

    public FileCopyTask(Context context){
        super();
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(File... files) {

        File src = files[0];
        File dst = files[1];

        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Any IOException, such as a missing source or a destination that can't be written,
            // makes the result false, so the not-saved message is shown.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean copyCompleted) {
        super.onPostExecute(copyCompleted);

        // This runs on the UI thread after doInBackground, which is where the toast can be shown.
        if(copyCompleted){
            Toast.makeText(context, context.getResources()
                    .getString(R.string.file_saved), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources()
                    .getString(R.string.file_not_saved), Toast.LENGTH_LONG).show();
        }
    }
}
