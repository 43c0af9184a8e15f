/*
 * Checks that read and write external storage permissions are granted and requests both together
 * when either one is missing.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StoragePermissions {
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true only when both are already granted; false means a request with code 2 was just
     * started, and the user's answer arrives later in the activity's permission callback, not
     * here.
     */
    public static boolean checkStoragePermissions(Activity activity) {
        boolean result = true;
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 2);
            result =  false;
        }
        return result;
    }
}
