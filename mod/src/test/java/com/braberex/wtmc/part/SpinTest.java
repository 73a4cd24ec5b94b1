/*
 * Checks two pure angle helpers: PropRotorSpin.accumulate adds a rate in degrees to an angle and
 * drops whole turns once the sum passes a wrap point. WheelSpin sizes a wheel from its box, picks
 * one side's track travel or the mean of both, and turns that travel into an angle in radians. The
 * track distances come from ten calls to TrackDistanceIntegrator.tick with the same inputs.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braberex.wtmc.vehicle.TrackDistanceIntegrator;

import org.junit.jupiter.api.Test;

/** D16: the propeller/rotor angle (PropRotorSpin) and the wheel angle from track travel (WheelSpin). */
class SpinTest {

    @Test
    void rotorAngleAdvancesByItsRateAndDropsWholeTurnsOnlyPastTheWrap() {
        assertEquals(100f, PropRotorSpin.accumulate(10f, 90.0));
        assertEquals(-80f, PropRotorSpin.accumulate(10f, -90.0));
        // 35900 + 90 = 35990 stays unwrapped, so the wrap point lies above 35990.
        assertEquals(35990f, PropRotorSpin.accumulate(35900f, 90.0));
        // 35990 + 90 = 36080 is past the wrap and comes back as 80, so 36000, that is 100 whole
        // turns, was dropped. The next line checks the dropped part is a multiple of 360.
        float wrapped = PropRotorSpin.accumulate(35990f, 90.0);
        assertEquals(80f, wrapped);
        assertEquals(0, (36080f - wrapped) % 360f);
        assertEquals(-80f, PropRotorSpin.accumulate(-35990f, -90.0));
        // A NaN or infinite rate leaves the angle as it was instead of spreading into it.
        assertEquals(10f, PropRotorSpin.accumulate(10f, Double.NaN));
        assertEquals(10f, PropRotorSpin.accumulate(10f, Double.POSITIVE_INFINITY));
    }

    @Test
    void wheelAngleFollowsItsSidesTrackTravel() {
        double distL = 0, distR = 0;
        for (int t = 0; t < 10; t++) {
            TrackDistanceIntegrator.Delta d = TrackDistanceIntegrator.tick(0.2f, 1f);
            distL += d.left();
            distR += d.right();
        }
        // 0.4 is half of the box's 0.8 extent, which is above the 0.1 floor.
        float r = WheelSpin.radiusFromAabb(new ObjMesh.Aabb(0, 0, 0, 1, 0.8f, 1), 0.1f);
        assertEquals(0.4f, r);
        // spinAngleRad divides the travel by the radius and applies the sign: 1.2 selects the left
        // distance with sign +1, and -1.2 selects the right distance with sign -1.
        assertEquals((float) (distL / r), WheelSpin.spinAngleRad(WheelSpin.travelDistanceFor(1.2, distL, distR), r, 1f), 1e-6);
        assertEquals((float) (-distR / r), WheelSpin.spinAngleRad(WheelSpin.travelDistanceFor(-1.2, distL, distR), r, -1f), 1e-6);
        // 0.05 still gives the mean of both sides while 0.051 already gives the left side alone,
        // so the band where both sides are averaged ends at 0.05.
        assertEquals((distL + distR) / 2, WheelSpin.travelDistanceFor(0.05, distL, distR), 1e-12);
        assertEquals(distL, WheelSpin.travelDistanceFor(0.051, distL, distR));
    }

    @Test
    void wheelRadiusHasAFloor() {
        // Half of 0.2 is 0.1, which is below the 0.3 floor, so the floor comes back; a null box
        // also gives the floor.
        assertEquals(0.3f, WheelSpin.radiusFromAabb(new ObjMesh.Aabb(0, 0, 0, 1, 0.2f, 1), 0.3f));
        assertEquals(0.3f, WheelSpin.radiusFromAabb(null, 0.3f));
    }
}
