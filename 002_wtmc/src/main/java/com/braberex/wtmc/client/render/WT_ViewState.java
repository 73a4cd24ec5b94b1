/*
 * Tracks the selected camera view index and a zoom offset for the currently mounted vehicle.
 * onMount resets both only when the vehicle id differs from the last one, and cycle advances the
 * index while clearing zoom. effectiveDist applies the offset to a base distance within MIN_DIST_M
 * and MAX_DIST_M.
 */
package com.braberex.wtmc.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WT_ViewState {

    private WT_ViewState() {}

    private static int index = 0;
    private static int mountedVehicleId = Integer.MIN_VALUE;
    private static float zoomOffsetM = 0f;

    public static final float ZOOM_STEP_M = 1.0f;
    public static final float MIN_DIST_M = 1.5f;
    public static final float MAX_DIST_M = 200.0f;

    public static void onMount(int vehicleId) {
        if (vehicleId != mountedVehicleId) {
            mountedVehicleId = vehicleId;
            index = 0;
            zoomOffsetM = 0f;
        }
    }

    public static void cycle(int count) {
        zoomOffsetM = 0f;
        if (count <= 0) { index = 0; return; }
        index = (index + 1) % count;
    }

    public static void addZoom(float deltaM) {
        zoomOffsetM = Math.max(-MAX_DIST_M, Math.min(MAX_DIST_M, zoomOffsetM + deltaM));
    }

    public static float effectiveDist(float baseDist) {
        // A non-positive base is returned unchanged. Otherwise base 4 with offset -3 gives 1,
        // which is clamped up to 1.5.
        if (baseDist <= 0f) return baseDist;
        return Math.max(MIN_DIST_M, Math.min(MAX_DIST_M, baseDist + zoomOffsetM));
    }

    public static int clamped(int count) {
        if (count <= 0) return 0;
        // Wraps a stale index into range after the view count shrinks, e.g. index 4 with 3 views
        // selects 1.
        return ((index % count) + count) % count;
    }
}
