/*
 * Checks Android runtime permissions and, when one is missing, asks for it through the given
 * activity. The has* methods only query the grant state. The check* methods return true when
 * nothing needs asking; otherwise they start a request with the caller's request code and return
 * false, so the caller must handle the grant in its own permission-result callback. Each check*
 * method first gates on the API level at which that permission is granted at runtime.
 */
package com.garvevik.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    // WRITE_EXTERNAL_STORAGE Permission
    public static boolean hasWritePermission(Context context){
        // From API 33 writing counts as allowed without any check; below it the legacy storage
        // permission must be granted.
        return (Build.VERSION.SDK_INT >= 33
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasPermission(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false as soon as the request is fired, before the user answers. On API 33+
     * hasWritePermission is already true, so no dialog appears.
     */
    public static boolean checkWritePermission(Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasWritePermission(activity)) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkAccountPermission(Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
                activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkNotificationPermission(Activity activity, int requestCode){
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older devices nothing is
        // requested and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkReadPermission(Activity activity, int requestCode){
        // From API 33 the legacy read permission is never granted (the manifest caps it at 32), so
        // nothing is asked there, as hasWritePermission does for writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }
        return true;
    }

}
