/*
 * Logs one line summing up a finished call, prefixed with the simple class name of the activity
 * given at construction, which is used for nothing else.
 */
package com.welrarel.util;

import android.app.Activity;

/**
 * Writes the summary line of a finished call.
 */
public class ActivityCleanup {
    private final Activity activity;

    public ActivityCleanup(Activity activity) {
        this.activity = activity;
    }

    public void logCall(String operatorCode, long duration, int reason, String status) {
        WelrarelLog.log(activity.getClass().getSimpleName() + " call ended: operator " + operatorCode
                + ", duration " + duration + " ms, reason " + reason + ", status " + status);
    }
}
