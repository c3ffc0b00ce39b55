package app.media.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Asks for runtime permissions through a fragment and reports the outcome to a
 * {@link PermissionListener}.
 */
public class PermissionHelper {

    /**
     * Grants at once when every permission is already held; otherwise asks through the fragment,
     * whose onRequestPermissionsResult should pass the answer to
     * {@link #handlePermissionResult}.
     */
    public static void requestPermissions(int requestCode, Fragment fragment, PermissionListener listener,
                                          String[] permissions) {
        // One permission not yet held is enough to ask for the whole set again, so the answer
        // covers all of them.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(permissions, requestCode);
                return;
            }
        }
        // Reached only when every permission is already held. An empty array is granted at once
        // without asking.
        listener.onPermissionGranted(requestCode);
    }

    /**
     * Grants only when there are results and every one of them is granted.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                              Context context, PermissionListener listener) {
        // An empty result, as when the request is cancelled, counts as denied rather than as all
        // granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onPermissionGranted(requestCode);
        } else {
            listener.onPermissionDenied(requestCode);
        }
    }
}
