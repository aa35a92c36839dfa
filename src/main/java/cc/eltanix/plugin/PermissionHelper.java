/*
 * Asks an activity for runtime permissions through the support library under request code 1, which
 * the activity's result callback receives back; isDenied only reports permissions a caller has
 * placed in the public deniedPermissions list.
 */
package cc.eltanix.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static final int REQUEST_CODE = 1;

    public List<String> deniedPermissions = new ArrayList<>();

    public boolean isDenied(String permission) {
        return this.deniedPermissions.contains(permission);
    }

    public void requestPermissions(Activity activity, String... permissions) {
        if (permissions != null) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }
}
