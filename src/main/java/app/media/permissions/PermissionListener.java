package app.media.permissions;

/**
 * Told whether the permissions asked for under a request code were granted.
 */
public interface PermissionListener {
    /**
     * Gets the code passed to requestPermissions, so one listener can tell several requests apart.
     */
    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);
}
