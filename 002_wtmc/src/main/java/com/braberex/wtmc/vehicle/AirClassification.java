/*
 * Null-safe blueprint checks for air vehicles: one reads the meta vehicle class, and one scans the
 * parts for rotor mobility.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

public final class AirClassification {

    private AirClassification() {}

    public static boolean isAirClass(Blueprint bp) {
        return bp != null && bp.meta() != null && "air".equals(bp.meta().vehicleClass());
    }

    /**
     * Returns true on the first part that resolves to a definition with mobility kind "rotor";
     * unresolved parts are skipped.
     */
    public static boolean hasRotorMobility(Blueprint bp, PartRegistry registry) {
        if (bp == null || registry == null) return false;
        for (var e : bp.parts().entrySet()) {
            PartDef def = registry.resolve(e.getValue().part());
            if (def != null && def.mobility() != null
                    && "rotor".equals(def.mobility().kind())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Limits the value rather than wrapping it: 200 becomes 180.
     */
    public static float clampRoll(float rollDeg) {
        return Math.max(-180f, Math.min(180f, rollDeg));
    }
}
