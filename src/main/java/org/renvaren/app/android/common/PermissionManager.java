/*
 * Wraps an Activity to check and request one runtime permission at a time; requests carry a code
 * chosen by the caller.
 */
package org.renvaren.app.android.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionManager {

    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Checks against this process's pid and uid; only PERMISSION_GRANTED counts as true, so any
     * other result reads as denied.
     */
    public boolean checkPermission(String permission) {
        return activity.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    // The answer comes to the Activity's onRequestPermissionsResult with this request code.
    public void requestPermission(String permission, int requestCode) {
        activity.requestPermissions(new String[]{permission}, requestCode);
    }
}
