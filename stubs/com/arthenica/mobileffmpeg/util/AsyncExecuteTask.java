package com.arthenica.mobileffmpeg.util;

import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

/**
 * Stand-in for mobile-ffmpeg 4.2 (not served here): runs {@link FFmpeg#execute} off the main
 * thread and hands its exit code and output to the callback on the main thread.
 */
public class AsyncExecuteTask extends AsyncTask<String, Integer, Integer> {

    private final ExecuteCallback executeCallback;

    public AsyncExecuteTask(ExecuteCallback executeCallback) {
        this.executeCallback = executeCallback;
    }

    @Override
    protected Integer doInBackground(String... arguments) {
        return FFmpeg.execute(arguments);
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        if (executeCallback != null) {
            executeCallback.apply(returnCode, Config.getLastCommandOutput());
        }
    }
}
