/*
 * Wraps one proximity screen-off wake lock for the call. setHeld(false), pause() and releaseAll()
 * all drop it the same way.
 */
package com.welrarel.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the proximity wake lock during a call, so the screen goes off while the phone is at the ear.
 */
public class WakeLockManager {
    private final PowerManager.WakeLock proximityLock;

    public WakeLockManager(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Dialer:call");
        proximityLock.setReferenceCounted(false);
    }

    public void setHeld(boolean held) {
        if (held) {
            // No timeout: the lock stays held until released. Because it is not reference counted,
            // repeated acquires need only one release.
            proximityLock.acquire();
        } else {
            releaseAll();
        }
    }

    public void pause() {
        releaseAll();
    }

    public void releaseAll() {
        // Guarded so releasing when not held does nothing.
        if (proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
}
