/*
 * Requests Android runtime permissions through a builder: the setters collect the activity,
 * request code, permission names and callback, and request() asks only for the permissions not yet
 * granted. Below API 23, or when every permission is already held, the callback is told at once
 * that permissions are granted. Otherwise the system dialog opens, and its result must be routed
 * to this builder's onRequestPermissionsResult. That method reports granted only when every result
 * is granted and the request code matches.
 */
package cc.eltanix.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限帮助类
 */
public class PermissionHelper {

    public static class PermissionBuilder implements ActivityCompat.OnRequestPermissionsResultCallback {
        Activity activity;
        int requestCode;
        String[] permissions;
        String title, message;
        PermissionCallback callback;

        public PermissionBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public PermissionBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public PermissionBuilder setPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PermissionBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public PermissionBuilder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The activity and permissions must be set first; a null array throws, and an empty array
         * skips the check and reports granted.
         */
        public void request() {
            int currentApi = Build.VERSION.SDK_INT;
            if (currentApi >= 23 && permissions.length > 0) {
                List<String> needfix = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    // Collects each permission that is not currently granted, so the system dialog
                    // asks only for those.
                    if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                permissions[i])) {
                        }
                        needfix.add(permissions[i]);
                    }
                }
                if (needfix.size() > 0) {
                    ActivityCompat.requestPermissions(activity, needfix.toArray(new String[needfix.size()]), requestCode);
                } else {
                    if (this.callback != null) {
                        // Always passes 0 as whichPermission, along with the full original array
                        // rather than the filtered one.
                        this.callback.onGranted(requestCode, 0, permissions);
                    }
                }
            } else if (this.callback != null) {
                this.callback.onGranted(requestCode, 0, permissions);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // A mismatched request code is reported as denied rather than ignored.
            if (this.callback != null && requestCode == this.requestCode && granted) {
                this.callback.onGranted(requestCode, 0, permissions);
            } else if (this.callback != null) {
                this.callback.onDenied(requestCode, 0, permissions);
            }
        }
    }

    /**
     * Extends the platform result callback, so implementers must also provide
     * onRequestPermissionsResult.
     */
    public interface PermissionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onGranted(int requestCode, int whichPermission, String[] permissions);

        void onDenied(int requestCode, int whichPermission, String[] permissions);
    }
}
