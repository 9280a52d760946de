/*
 * Entry screen that routes each launch. An Intent that only brings an existing task forward closes
 * it at once, and one carrying a notification title is forwarded to NotificationActivity.
 * Otherwise it asks for contacts, audio recording and coarse location one at a time, checking
 * again after each grant, then starts the PermissionChecker. Its onPermissionsReady callback
 * starts AppService and opens WelrarelDialerActivity after a short delay.
 */
package com.welrarel.androiddialer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welrarel.util.PermissionChecker;
import com.welrarel.services.AppService;

public class SplashScreen extends Activity implements PermissionChecker.PermissionCallback {
    private Handler handler;
    private PermissionChecker permissionChecker;

    /**
     * The 500 ms post shows the splash briefly, and finishing it keeps the splash out of the back
     * stack behind the dialer.
     */
    private void launchDialer() {
        startService(new Intent(this, AppService.class));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, WelrarelDialerActivity.class));
                SplashScreen.this.finish();
            }
        }, 500);
    }

    /**
     * Requests only the first missing permission, using codes 12, 13 and 14, and returns true only
     * when all three are held. Each grant comes back through onRequestPermissionsResult, which
     * calls this again to reach the next one: with contacts granted and audio missing, it asks for
     * audio with 13 and returns false.
     */
    private boolean checkPermissions() {
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 12);
            return false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 13);
            return false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 14);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onPermissionsReady() {
        launchDialer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * finish when the activity was only brought to the front of an existing task
         */
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.splash_screen_layout);

        if (getIntent().hasExtra("notification_title")) {
            // Reuses the launch Intent and only redirects it, so the notification extras reach
            // NotificationActivity unchanged.
            getIntent().setClass(this, NotificationActivity.class);
            startActivity(getIntent());
            finish();
            return;
        }

        // Created after the early exits, so they exist only on the permission path that uses them.
        handler = new Handler();
        permissionChecker = new PermissionChecker(this, this);

        if (checkPermissions()) {
            permissionChecker.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

        // Each request asks for a single permission, so only the first result is checked; empty
        // results, as from a cancelled request, count as a denial.
        if ((requestCode == 12 ||
                requestCode == 13 ||
                requestCode == 11 ||
                requestCode == 14) &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (checkPermissions()) {
                permissionChecker.start();
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setMessage("Permission are required to use the application.");
            // Retry requests the missing permission again, which leads back here; Cancel closes
            // the splash.
            dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    checkPermissions();
                }
            });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.create().show();
        }
    }
}
