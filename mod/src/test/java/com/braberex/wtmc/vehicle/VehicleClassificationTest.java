/*
 * Checks that a blueprint counts as air or sea only when its class string matches exactly, case
 * included, and that a null blueprint is neither. It also checks that rotor mobility needs a part
 * resolved through a registry, and how roll is clamped. The helper builds a one-part design from
 * inline JSON, so each assertion varies only the class and the part id.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** D6: the vehicle class (air, sea, else ground) read from the blueprint, rotor mobility from its parts. */
class VehicleClassificationTest {

    /**
     * Both strings go into the JSON unescaped, so they must hold no quote or backslash.
     */
    static Blueprint blueprint(String vehicleClass, String part) throws Exception {
        return BlueprintIO.load(new StringReader("{\"meta\": {\"name\": \"x\", \"class\": \"" + vehicleClass
                + "\"}, \"root\": \"a\", \"parts\": {\"a\": {\"part\": \"" + part + "\"}}}"));
    }

    @Test
    void classIsTheBlueprintsExactClassName() throws Exception {
        assertTrue(AirClassification.isAirClass(blueprint("air", "x:y")));
        assertTrue(SeaClassification.isSeaClass(blueprint("sea", "x:y")));
        assertFalse(SeaClassification.isSeaClass(blueprint("Sea", "x:y")));
        // Any other class, such as ground, is neither air nor sea.
        assertFalse(AirClassification.isAirClass(blueprint("ground", "x:y")) || SeaClassification.isSeaClass(blueprint("ground", "x:y")));
        assertFalse(AirClassification.isAirClass(null) || SeaClassification.isSeaClass(null));
    }

    @Test
    void rotorMobilityComesFromAResolvedPartAndRollIsClampedNotWrapped() throws Exception {
        assertTrue(AirClassification.hasRotorMobility(blueprint("ground", "wtmc_test:heli_body"), Bundled.REGISTRY));
        assertFalse(AirClassification.hasRotorMobility(blueprint("air", "wtmc_test:plane_fuselage"), Bundled.REGISTRY));
        assertFalse(AirClassification.hasRotorMobility(blueprint("air", "wtmc_test:no_such_part"), Bundled.REGISTRY));
        // A null registry gives no rotor mobility, even for the bundled heli design.
        assertFalse(AirClassification.hasRotorMobility(Bundled.blueprint("heli"), null));
        // Roll beyond ±180 is pinned to the bound, so 190 gives 180 rather than wrapping to -170.
        assertEquals(180f, AirClassification.clampRoll(190f));
        assertEquals(-180f, AirClassification.clampRoll(-190f));
        assertEquals(45f, AirClassification.clampRoll(45f));
    }
}
