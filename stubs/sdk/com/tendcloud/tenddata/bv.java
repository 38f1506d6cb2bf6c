package com.tendcloud.tenddata;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the analytics SDK's permission check: whether the app holds the permission.
 */
public class bv {

    public static boolean b(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
