package app.media;

import android.content.Context;

import java.io.File;

/**
 * The app's working folder: recordings and FFmpeg's intermediate and output files.
 */
public class StorageUtils {

    public static String getStorageDirectory(Context context) {
        return context.getCacheDir().getPath();
    }

    /**
     * Deletes the files in the working folder.
     */
    public static void clearCache(Context context) {
        // listFiles gives null when the folder is missing or unreadable. Only plain files go,
        // because delete fails on a folder that still has files in it.
        File[] files = new File(getStorageDirectory(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
