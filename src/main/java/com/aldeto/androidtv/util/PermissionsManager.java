/*
 * Checks and requests the write-external-storage permission through the main activity that Utils
 * exposes. hasPermissionForWriteStorage returns false when there is no main context.
 * requestPermissionForWriteStorage does nothing without a main activity, and the result arrives
 * with the request code passed here.
 */
package com.aldeto.androidtv.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permission that recordings need. The result of a request comes back through
 * App.onRequestPermissionsResult.
 */
public class PermissionsManager {

    public static boolean hasPermissionForWriteStorage() {
        Context context = Utils.getMainContext();
        return context != null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionForWriteStorage(int requestCode) {
        Activity activity = Utils.getMainActivity();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }
}
