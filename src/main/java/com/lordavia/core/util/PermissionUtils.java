/*
 * Checks one runtime permission through ContextCompat; true only when the result is
 * PERMISSION_GRANTED.
 */
package com.lordavia.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
