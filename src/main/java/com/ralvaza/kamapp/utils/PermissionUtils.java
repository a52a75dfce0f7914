/*
 * Checks runtime permissions and records, in the enterprise shared preferences, which permissions
 * have already been requested.
 */
package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ralvaza.kamapp.KamappApplication;

public class PermissionUtils {


    /**
     * Returns false at the first permission not granted. It returns true if every permission is
     * granted, and also for an empty list.
     */
    public static boolean hasPermissions(Context context, String...permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only if every permission has been marked as asked, and stops at the first one
     * that has not.
     */
    public static boolean haveAskedPermission(String... permissions) {
        for (String permission : permissions) {
            if (!KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    public static void markPermissionAsked(String permission) {
        KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(permission);
    }
}
