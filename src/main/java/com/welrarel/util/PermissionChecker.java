/*
 * Checks, without asking, whether the three permissions in REQUIRED are all granted, and from
 * start() calls the callback synchronously only when they are.
 */
package com.welrarel.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Reports through its callback once contacts, microphone and coarse location are all granted.
 */
public class PermissionChecker {
    private static final String[] REQUIRED = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final Activity activity;
    private final PermissionCallback callback;

    public PermissionChecker(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        for (String permission : REQUIRED) {
            // Returns at the first permission not granted, so the callback is not called and
            // nothing is requested. start() must be called again to check anew.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onPermissionsReady();
    }

    public interface PermissionCallback {
        void onPermissionsReady();
    }
}
