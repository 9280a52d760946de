/*
 * Wraps one partial wake lock from the context's PowerManager, taken and dropped around tunnel
 * work.
 */
package com.welrarel.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while the tunnel handles a packet. The wake lock is not reference counted,
 * so one release() ends any number of acquire() calls.
 */
public class PrefStore {
    private final PowerManager.WakeLock wakeLock;

    public PrefStore(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dialer:tunnel");
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        // Times out after ten minutes (600000 ms), after which the lock lapses even if release()
        // is never called.
        wakeLock.acquire(10 * 60 * 1000L);
    }

    public void release() {
        // Guarded so a release after the timeout, or a second release, does nothing.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
