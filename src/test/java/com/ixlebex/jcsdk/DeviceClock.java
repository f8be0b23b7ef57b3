package com.ixlebex.jcsdk;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's paused clock makes SystemClock.sleep return at once; a printer at the other end answers
 * in real time, so with it (@Config(shadows = DeviceClock.class)) the SDK's waits for replies sleep as on a device.
 */
@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        ShadowPausedSystemClock.sleep(ms);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
