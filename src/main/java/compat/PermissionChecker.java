package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionChecker {
    /** 0 (PackageManager.PERMISSION_GRANTED) when the permission is held. */
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
