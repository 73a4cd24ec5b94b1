package com.braberex.wtmc.vehicle;

/**
 * Snaps an arbitrary yaw to the nearest 90° axis.
 */
public final class YawSnap {

    private YawSnap() {}

    /** Round to the nearest multiple of 90°. */
    public static float snapYawToAxis(float yaw) {
        // Ties round up: 45 gives 90, -45 gives 0. The result is not wrapped, so 350 gives 360.
        return Math.round(yaw / 90.0f) * 90.0f;
    }
}
