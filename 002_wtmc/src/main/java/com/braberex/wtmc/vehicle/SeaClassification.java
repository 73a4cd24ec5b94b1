package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;

/**
 * Source of truth for "is this vehicle a sea-class / ship-class?".
 */
public final class SeaClassification {

    private SeaClassification() {}

    /** Returns true iff the blueprint declares the {@code "sea"} vehicle
     *  class. Anything else returns false; a null blueprint is treated
     *  as false. */
    public static boolean isSeaClass(Blueprint bp) {
        // The match is exact and case-sensitive, so "Sea" or a null class returns false.
        return bp != null && bp.meta() != null && "sea".equals(bp.meta().vehicleClass());
    }
}
