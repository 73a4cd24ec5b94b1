/*
 * Checks the plane, helicopter and coasting rules of FlightPhysics and the stick commands of
 * PlaneMouseInstructor. Each test runs one tick from a hand-built state and compares the outputs
 * with exact numbers. The plane and heli helpers pin every input a test does not vary to zero, so
 * each assertion moves one input at a time. Speeds are in blocks a tick, so metres a second are
 * divided by 20 and accelerations by 400.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** D2/D3/D5: the plane and helicopter flight rules (FlightPhysics) and the plane's mouse instructor. */
class FlightPhysicsTest {
    static final VehicleStats PLANE = Bundled.stats("plane");
    static final VehicleStats HELI = Bundled.stats("heli");
    /**
     * Stats computed from two nulls; the asserts below show they give no lift, no climb and no
     * rotor spin.
     */
    static final VehicleStats NONE = VehicleStats.compute(null, null);
    /** Stall speed (blocks a tick) from the plane's mass and lift. */
    static final double STALL = Math.sqrt(PLANE.massKg() * 9.8 / (1.7 * PLANE.liftCoef())) / 20;

    /**
     * One plane tick at yaw 0 with the four inputs after rollIn fixed at zero; throttle is the
     * value kept from the last tick, and throttleIn moves it.
     */
    static FlightPhysics.PlaneResult plane(Vector3f v, float pitch, float roll, double throttleIn, double throttle,
                                           double pitchIn, double rollIn, boolean onGround, boolean wasStalled) {
        return FlightPhysics.integratePlane(v, 0f, pitch, roll, throttleIn, throttle, pitchIn, rollIn, 0, 0, 0, 0,
                PLANE, onGround, wasStalled);
    }

    /**
     * One helicopter tick from a purely vertical velocity at yaw 0 and roll 0, with only
     * collective and pitch varied.
     */
    static FlightPhysics.Result heli(VehicleStats s, float vy, double collective, float pitch, boolean onGround) {
        return FlightPhysics.integrateHeli(new Vector3f(0, vy, 0), 0f, pitch, 0f, collective, 0, 0, 0, 0, 0, s, onGround);
    }

    @Test
    void planeThrottleRampsWithinRangeAndSpinsThePropeller() {
        // Throttle moves 0.02 a tick, so 0.5 with full input gives 0.52, while 0.99 is clamped to
        // 1 and 0.01 with negative input to 0.
        assertEquals(0.52, plane(new Vector3f(), 0, 0, 1, 0.5, 0, 0, true, false).newAccumulatedThrottle(), 1e-9);
        assertEquals(1.0, plane(new Vector3f(), 0, 0, 1, 0.99, 0, 0, true, false).newAccumulatedThrottle(), 1e-9);
        assertEquals(0.0, plane(new Vector3f(), 0, 0, -1, 0.01, 0, 0, true, false).newAccumulatedThrottle(), 1e-9);
        // Propeller spin is 8 degrees a tick plus 82 times throttle, so half throttle gives 49; at
        // zero throttle the 8 is not added and spin is 0.
        assertEquals(8 + 0.5 * 82, plane(new Vector3f(), 0, 0, 0, 0.5, 0, 0, true, false).result().rotorSpinDegPerTick(), 1e-9);
        assertEquals(0.0, plane(new Vector3f(), 0, 0, 0, 0, 0, 0, true, false).result().rotorSpinDegPerTick());
    }

    @Test
    void planeLeavesTheGroundOnlyPastTakeOffSpeed() {
        // On the ground at exactly the stall speed the plane does not rise and is not marked
        // stalled; at 1.3 times that speed it gets a positive vertical speed.
        FlightPhysics.Result slow = plane(new Vector3f(0, 0, (float) STALL), 0, 0, 0, 1, 0, 0, true, false).result();
        assertEquals(0f, slow.velocity().y);
        assertFalse(slow.stalled());
        FlightPhysics.Result fast = plane(new Vector3f(0, 0, (float) (STALL * 1.3)), 0, 0, 0, 1, 0, 0, true, false).result();
        assertTrue(fast.velocity().y > 0, "vy " + fast.velocity().y);
    }

    @Test
    void planeInTheAirStallsBelowStallSpeedRecoversAboveItWithHysteresisAndDropsTheNose() {
        // Airborne at 0.9 of stall speed with no throttle, the plane stalls and its pitch goes
        // from 0 to 0.75 degrees in one tick.
        FlightPhysics.Result slow = plane(new Vector3f(0, 0, (float) (STALL * 0.9)), 0, 0, 0, 0, 0, 0, false, false).result();
        assertTrue(slow.stalled());
        assertEquals(15.0 / 20, slow.pitch(), 1e-3);
        // At 1.05 times stall speed the result depends on wasStalled: a flying plane stays
        // unstalled and a stalled one stays stalled, so the state does not flicker at the
        // boundary.
        assertFalse(plane(new Vector3f(0, 0, (float) (STALL * 1.05)), 0, 0, 0, 1, 0, 0, false, false).result().stalled());
        assertTrue(plane(new Vector3f(0, 0, (float) (STALL * 1.05)), 0, 0, 0, 1, 0, 0, false, true).result().stalled());
        // With stats from nulls, even 5 blocks a tick is a stall.
        assertTrue(FlightPhysics.integratePlane(new Vector3f(0, 0, 5), 0f, 0f, 0f, 0, 1, 0, 0, 0, 0, 0, 0, NONE, false).result().stalled());
        // Power without lift: stalled, and the velocity stays a number at zero throttle.
        assertTrue(FlightPhysics.integratePlane(new Vector3f(0, 0, 1), 0f, 0f, 0f, 0, 0, 0, 0, 0, 0, 0, 0, Bundled.stats("tank"), false)
                .result().velocity().isFinite());
    }

    @Test
    void planeBanksAndTurnsInTheAirButLevelsOnTheGround() {
        // In the air a full roll input raises roll from 30 to 34.5, which is 4.5 degrees a tick,
        // and the bank yields more than 0.7 degrees of yaw.
        FlightPhysics.Result air = plane(new Vector3f(0, 0, 2f), 0, 30f, 0, 1, 0, 1, false, false).result();
        assertEquals(30 + 4.5, air.roll(), 1e-2);
        assertTrue(air.yaw() > 0.7, "yaw " + air.yaw());
        // On the ground roll falls from 10 to 8.5 despite full roll input, and yaw does not
        // change.
        FlightPhysics.Result ground = plane(new Vector3f(0, 0, 0.5f), 0, 10f, 0, 1, 0, 1, true, false).result();
        assertEquals(8.5f, ground.roll(), 1e-3);
        assertEquals(0f, ground.yaw(), 1e-6);
        // A start speed of 9 blocks a tick comes out below 2.5, so one tick brings speed under a
        // cap.
        Vector3f capped = plane(new Vector3f(0, 0, 9f), 0, 0, 0, 1, 0, 0, false, false).result().velocity();
        assertTrue(capped.z < 2.5, "top " + capped.z);
    }

    @Test
    void helicopterCollectiveAboveHoverLiftsOffAtOrBelowHoverStaysDown() {
        // On the ground full collective starts a climb of 0.005, while hover collective, or stats
        // without a rotor, give none.
        assertEquals(0.005f, heli(HELI, 0, 1.0, 0, true).velocity().y, 1e-6);
        assertEquals(0f, heli(HELI, 0, FlightPhysics.HELI_COLLECTIVE_HOVER, 0, true).velocity().y);
        assertEquals(0f, heli(NONE, 0, 1.0, 0, true).velocity().y);
        // On the ground a pitch of 20 levels to 17, which is 3 degrees a tick.
        assertEquals(17f, heli(HELI, 0, 1.0, 20f, true).pitch(), 1e-3);
    }

    @Test
    void helicopterVerticalSpeedRampsToTheCollectivesTargetAndFallsWithoutPower() {
        // Climb rate moves 0.005 a tick toward the collective's target and stops at it: 0.19 goes
        // to 0.195, and 0.199 is held at 0.2, the target for full collective.
        assertEquals(0.195f, heli(HELI, 0.19f, 1.0, 0, false).velocity().y, 1e-6);
        assertEquals(0.2f, heli(HELI, 0.199f, 1.0, 0, false).velocity().y, 1e-6);
        // Hover collective brings 0.004 down to 0, and 0.25 collective reaches its target of
        // -0.075 from -0.074.
        assertEquals(0f, heli(HELI, 0.004f, FlightPhysics.HELI_COLLECTIVE_HOVER, 0, false).velocity().y, 1e-6);
        assertEquals(-0.075f, heli(HELI, -0.074f, 0.25, 0, false).velocity().y, 1e-6);
        // With zero collective, vertical speed drops by 9.8/400 = 0.0245 a tick; stats without a
        // rotor fall from -1.99 and stop at -2.
        assertEquals(-0.0245f, heli(HELI, 0, 0.0, 0, false).velocity().y, 1e-6);
        assertEquals(-2f, heli(NONE, -1.99f, 1.0, 0, false).velocity().y, 1e-6);
        // Rotor spin at 0.5 collective is 90 degrees a tick, and 0 without a rotor.
        assertEquals(90.0, heli(HELI, 0, 0.5, 0, false).rotorSpinDegPerTick(), 1e-9);
        assertEquals(0.0, heli(NONE, 0, 0.5, 0, false).rotorSpinDegPerTick());
        // Tilting by 30 degrees adds 1/120 a tick of horizontal speed: pitch pushes along +z and
        // roll along -x.
        assertEquals(1.0 / 120, heli(HELI, 0, 0.5, 30f, false).velocity().z, 1e-6);
        assertEquals(-1.0 / 120, FlightPhysics.integrateHeli(new Vector3f(), 0f, 0f, 30f, 0.5, 0, 0, 0, 0, 0, HELI, false).velocity().x, 1e-6);
    }

    @Test
    void coastDecaysThrottleAndRotorSpinToZero() {
        // Coasting throttle loses 0.01 a tick, and 0.005 goes straight to 0.
        assertEquals(0.49, FlightPhysics.decayCoastThrottle(0.5), 1e-9);
        assertEquals(0.0, FlightPhysics.decayCoastThrottle(0.005));
        // Coasting rotor spin goes from 180 to 178.8, and 1.0 goes straight to 0.
        assertEquals(178.8, FlightPhysics.decayCoastRotorSpin(180), 1e-9);
        assertEquals(0.0, FlightPhysics.decayCoastRotorSpin(1.0));
    }

    @Test
    void mouseInstructorTurnsDemandIntoABankTargetAndARollStickTowardIt() {
        // A turn demand of 1 at zero bank asks for a 65-degree bank with full roll stick, and the
        // first argument of 0.5 becomes a pitch stick of 0.35.
        PlaneMouseInstructor.Command full = PlaneMouseInstructor.command(0.5, 1, 0);
        assertEquals(0.35, full.pitchStick(), 1e-9);
        assertEquals(65, full.targetBankDeg(), 1e-9);
        assertEquals(1, full.rollStick(), 1e-9);
        // The roll stick eases as the bank nears 65: it is 0.5 at 49 degrees and 0 at 64.8.
        assertEquals(0.5, PlaneMouseInstructor.command(0, 1, 49).rollStick(), 1e-9);
        assertEquals(0, PlaneMouseInstructor.command(0, 1, 64.8).rollStick());
        // With the extra true flag the bank target is 0 and the first argument passes through as
        // pitch stick 1; a bank of 16 then gives roll stick -0.5, back toward level.
        PlaneMouseInstructor.Command manual = PlaneMouseInstructor.command(1, 1, 16, true);
        assertEquals(0, manual.targetBankDeg());
        assertEquals(-0.5, manual.rollStick(), 1e-9);
        assertEquals(1, manual.pitchStick(), 1e-9);
        // A turn demand of -1 at a bank of 170 still gives roll stick 1.
        assertEquals(1, PlaneMouseInstructor.command(0, -1, 170).rollStick(), 1e-9);
    }
}
