/*
 * Checks one tick of tank ground driving from GroundPhysics, and the per-tick track scroll from
 * TrackDistanceIntegrator, against figures derived from the bundled tank's stats. Speeds are in
 * blocks a tick, and the acceleration step is metres a second squared over 400.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** D1/D5/D16: ground speed, steering and coasting (GroundPhysics), and the track scroll (TrackDistanceIntegrator). */
class GroundPhysicsTest {
    static final VehicleStats TANK = Bundled.stats("tank");
    /**
     * Per-tick speed change, forward top speed and reverse top speed, all from the bundled tank.
     */
    static final double ACCEL = TANK.accelMs2() / 400, MAX = TANK.maxSpeedMs() / 20, REVERSE = TANK.reverseMaxMs() / 20;

    static GroundPhysics.Result step(double speed, double throttle, double steer) {
        return GroundPhysics.integrate(speed, 0f, throttle, steer, TANK, true);
    }

    @Test
    void throttleStepsSpeedTowardItsShareOfTheTopSpeedWithoutOvershoot() {
        // Speed steps by ACCEL toward throttle times top speed and stops at that target. Half a
        // step short of MAX lands on MAX, throttle 5 still stops at MAX, and half throttle at MAX
        // drops one step.
        assertEquals(ACCEL, step(0, 1, 0).speed(), 1e-12);
        assertEquals(MAX, step(MAX - ACCEL / 2, 1, 0).speed(), 1e-12);
        assertEquals(MAX, step(MAX, 5, 0).speed(), 1e-12);
        assertEquals(MAX - ACCEL, step(MAX, 0.5, 0).speed(), 1e-12);
        assertEquals(MAX / 2, step(MAX / 2 + ACCEL / 2, 0.5, 0).speed(), 1e-12);
        assertEquals(-REVERSE, step(-REVERSE + ACCEL / 2, -1, 0).speed(), 1e-12);
        // Negative throttle on a forward speed of 0.1 takes off one ACCEL step rather than jumping
        // to reverse.
        assertEquals(0.1 - ACCEL, step(0.1, -1, 0).speed(), 1e-12);
    }

    @Test
    void withoutThrottleSpeedCoastsDownAndSnapsToZero() {
        // Without throttle, speed is multiplied by COAST_FRICTION and 1e-4 snaps to 0; stats from
        // nulls gain nothing at full throttle, so 0.2 goes to 0.
        assertEquals(0.1 * GroundPhysics.COAST_FRICTION, step(0.1, 0, 0).speed(), 1e-12);
        assertEquals(0.0, step(1e-4, 0, 0).speed());
        assertEquals(0.0, GroundPhysics.integrate(0.2, 0f, 1, 0, VehicleStats.compute(null, null), true).speed());
    }

    @Test
    void steeringTurnsByTheTurnRateMirroredInReverseAndMovesAlongTheHeading() {
        double turn = TANK.turnRateDegS() / 20;
        // Full steer turns turnRateDegS/20 degrees a tick; the sign flips in reverse, and a
        // standing tank still turns.
        assertEquals(turn, step(MAX, 1, 1).yaw(), 1e-5);
        assertEquals(-turn, step(-REVERSE, -1, 1).yaw(), 1e-5);
        assertEquals(turn, step(0, 0, 1).yaw(), 1e-5);
        // At yaw 90, forward movement runs along -x.
        GroundPhysics.Result west = GroundPhysics.integrate(MAX, 90f, 1, 0, TANK, true);
        assertEquals(-MAX, west.movement().x, 1e-6);
        assertEquals(0, west.movement().z, 1e-6);
    }

    @Test
    void tracksRunTogetherStraightSplitWhenSteeringAndCounterRotateInAPivot() {
        // Driving straight, both tracks scroll by the speed. Steering 1 at speed 1 splits them
        // into 1.3 and 0.7, mirrored in reverse. At speed 0 they counter-rotate by
        // PIVOT_TURN_RATE, and no input gives no scroll.
        assertEquals(new TrackDistanceIntegrator.Delta(0.5, 0.5), TrackDistanceIntegrator.tick(0.5f, 0f));
        TrackDistanceIntegrator.Delta right = TrackDistanceIntegrator.tick(1f, 1f);
        assertEquals(1.3, right.left(), 1e-6);
        assertEquals(0.7, right.right(), 1e-6);
        TrackDistanceIntegrator.Delta reverse = TrackDistanceIntegrator.tick(-1f, 1f);
        assertEquals(-0.7, reverse.left(), 1e-6);
        assertEquals(-1.3, reverse.right(), 1e-6);
        TrackDistanceIntegrator.Delta pivot = TrackDistanceIntegrator.tick(0f, -1f);
        assertEquals(-TrackDistanceIntegrator.PIVOT_TURN_RATE, pivot.left(), 1e-6);
        assertEquals(TrackDistanceIntegrator.PIVOT_TURN_RATE, pivot.right(), 1e-6);
        assertEquals(new TrackDistanceIntegrator.Delta(0, 0), TrackDistanceIntegrator.tick(0f, 0f));
    }
}
