/*
 * Keeps a few app flags in one private SharedPreferences file and turns content Uris into file
 * paths. The getters fall back to fixed defaults: first run true, first video ad true, premium
 * false and last ad time 0. Each setter writes one key synchronously with commit, so a getter
 * called afterwards in the same process sees the new value. The two Uri helpers share no state
 * with the flags: one asks the content resolver for the DATA column, and the other copies the
 * Uri's bytes into the cache directory.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class AppPrefs {

    final private static String PREFS_NAME = "com.eltano.audiodankifier";
    final private static String WATCHED_AD = "WATCHED_AD";
    final private static String FIRST_VIDEO_AD = "FIRST_VD_AD";
    final private static String PREMIUM_USR = "PREMIUM";
    final private static String FIRST_RUN = "FIRST_RUN";

    public static boolean isFirstRun(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(FIRST_RUN, true);
    }

    /**
     * Returns the DATA column of the first row the resolver gives for the Uri. The cursor is
     * closed in finally even when the query or the column lookup throws.
     */
    public static String getRealPath(Context context, Uri contentUri) {
        String result = null;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static String copyToCache(Context context, Uri contentUri) {
        //creating a file in cache space
        String filename = "UNDANK_AUDIO";
        // The cache file name is fixed, so each call overwrites the copy made by the previous
        // call, and every returned path points at the same file.
        File outputDir = context.getCacheDir();
        File outputFile = new File(outputDir, filename);

        // copy the content behind the Uri into the file in the cache space
        try (InputStream in = context.getContentResolver().openInputStream(contentUri);
             OutputStream out = new FileOutputStream(outputFile)) {
            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each pass writes only len
            // bytes, not the whole buffer.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read or write failure the partly written file stays in the cache, and null is
            // returned in place of a path.
            return null;
        }
        return outputFile.getPath();
    }

    public static boolean isAdWatchedRecently(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);

        Long watchedAdTime = sharedPreferences.getLong(WATCHED_AD, 0);
        long millis = Calendar.getInstance().getTimeInMillis();

        // 86400000 ms is 24 hours. An ad marked one hour ago (3600000 ms) gives true. With no
        // stored time the default 0 makes the gap the whole epoch time, so the result is false.
        return millis - watchedAdTime < 86400000;
    }

    public static boolean isFirstVideoAd(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(FIRST_VIDEO_AD, true);
    }

    public static boolean isPremium(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(PREMIUM_USR, false);
    }

    public static void markAdWatched(Context context) {
        context.getSharedPreferences(PREFS_NAME, 0).edit()
                .putLong(WATCHED_AD, Calendar.getInstance().getTimeInMillis()).commit();
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        context.getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(FIRST_RUN, firstRun).commit();
    }

    public static void setFirstVideoAd(Context context, boolean firstVideoAd) {
        context.getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(FIRST_VIDEO_AD, firstVideoAd).commit();
    }

    /**
     * Unlike the other setters, this takes the flag before the Context.
     */
    public static void setPremium(Boolean premium, Context context) {
        context.getSharedPreferences(PREFS_NAME, 0).edit().
                putBoolean(PREMIUM_USR, premium).commit();
    }
}
