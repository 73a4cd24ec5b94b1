/*
 * Checks one tick of boat motion from ShipPhysics against figures from the bundled boat's stats,
 * using hand-placed hull sample points. It also checks how ShipSampling turns depth into
 * submersion and lays out hull points from a blueprint. Each sample is a hull-local position with
 * a submersion fraction, and an empty list means the hull is out of water.
 */
package com.braberex.wtmc.vehicle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** D4/D5: the boat's buoyancy, thrust, steering and heel (ShipPhysics) and its hull sampling (ShipSampling). */
class ShipPhysicsTest {
    static final VehicleStats BOAT = Bundled.stats("boat");

    /**
     * Sample at hull-local (x, 0, z).
     */
    static ShipPhysics.SamplePoint at(float x, float z, double submersion) {
        return new ShipPhysics.SamplePoint(new Vector3f(x, 0, z), submersion);
    }

    /**
     * Four corners of a 2 by 4 footprint, all equally submerged, giving a level hull.
     */
    static List<ShipPhysics.SamplePoint> level(double submersion) {
        return List.of(at(-1, -2, submersion), at(1, -2, submersion), at(-1, 2, submersion), at(1, 2, submersion));
    }

    /**
     * One tick at yaw 0, with the other angle argument and the two numbers after it at 0.
     */
    static ShipPhysics.Result step(Vector3f v, float roll, double throttle, double steer, VehicleStats s, List<ShipPhysics.SamplePoint> samples) {
        return ShipPhysics.integrate(v, 0f, roll, 0f, 0, 0, throttle, steer, s, samples);
    }

    @Test
    void outOfWaterItFallsAndCoastsWithoutThrustOrSteering() {
        // With no samples, vertical speed falls by 9.8/400 a tick and forward speed decays from
        // 0.5 to 0.45, while throttle and steering do nothing.
        ShipPhysics.Result r = step(new Vector3f(0, 0, 0.5f), 0, 1, 1, BOAT, List.of());
        assertEquals(-9.8 / 400, r.velocity().y, 1e-6);
        assertEquals(0.45, r.velocity().z, 1e-6);
        assertEquals(0f, r.yaw());
    }

    @Test
    void afloatItSettlesTowardItsEquilibriumDepthAndAnOverloadedHullSinks() {
        // Submersion at which the displaced water, at 1000 kg a cubic metre, weighs as much as the
        // boat.
        double eq = BOAT.massKg() / (1000 * BOAT.buoyancyM3());
        // Vertical speed is 0.1 times submersion minus eq, so a hull deeper than eq rises and a
        // shallower one sinks.
        assertEquals((0.5 - eq) * 0.1, step(new Vector3f(), 0, 0, 0, BOAT, level(0.5)).velocity().y, 1e-6);
        assertTrue(step(new Vector3f(), 0, 0, 0, BOAT, level(eq / 2)).velocity().y < 0);
        // At eq, an upward speed of 0.1 is damped to 0.045.
        assertEquals(0.1 * 0.45, step(new Vector3f(0, 0.1f, 0), 0, 0, 0, BOAT, level(eq)).velocity().y, 1e-6);
        // The tank's stats make the hull sink at 0.005 a tick with the sinking flag set.
        ShipPhysics.Result sinking = step(new Vector3f(), 0, 0, 0, Bundled.stats("tank"), level(0.5));
        assertTrue(sinking.sinking());
        assertEquals(-0.005, sinking.velocity().y, 1e-6);
    }

    @Test
    void thrustPushesAgainstQuadraticDragAndSteeringNeedsWay() {
        double hpPerTon = BOAT.totalPowerHp() / (BOAT.massKg() / 1000);
        ShipPhysics.Result fromRest = step(new Vector3f(), 0, 1, 1, BOAT, level(0.3));
        // Thrust from rest adds 0.03 times horsepower per ton, over 400; with no way on, steering
        // gives no yaw.
        assertEquals(0.03 * hpPerTon / 400, fromRest.velocity().z, 1e-6);
        assertEquals(0f, fromRest.yaw());
        // Drag is 0.02 times speed squared in metres a second: 0.5 blocks a tick is 10 m/s,
        // squared 100, which takes off 2/400 = 0.005.
        assertEquals(0.5 - 0.02 * 100 / 400, step(new Vector3f(0, 0, 0.5f), 0, 0, 0, BOAT, level(0.3)).velocity().z, 1e-6);
        // At 0.2 blocks a tick, full steering turns 1.25 degrees; at 0.1 it turns half that.
        assertEquals(25.0 / 20, step(new Vector3f(0, 0, 0.2f), 0, 0, 1, BOAT, level(0.3)).yaw(), 1e-4);
        assertEquals(25.0 / 40, step(new Vector3f(0, 0, 0.1f), 0, 0, 1, BOAT, level(0.3)).yaw(), 1e-4);
    }

    @Test
    void aDeeperSideHeelsTheHullTowardItAndALevelHullIsBalancedWhateverItsFootprint() {
        // A deeper point on +x rolls the hull by -0.9 degrees, with the same roll rate.
        ShipPhysics.Result heel = step(new Vector3f(), 0, 0, 0, BOAT, List.of(at(1, 0, 0.8), at(-1, 0, 0.2)));
        assertEquals(-0.9f, heel.roll(), 1e-5);
        assertEquals(-0.9, heel.rollRateDegPerTick(), 1e-6);
        // The bundled boat's points sit off the hull centre, yet at equal depth they give no pitch
        // or roll.
        List<ShipPhysics.SamplePoint> offCentre = ShipSampling.hullLocalGeometry(Bundled.blueprint("boat"), Bundled.REGISTRY).localPoints();
        ShipPhysics.Result level = step(new Vector3f(), 0, 0, 0, BOAT, offCentre);
        assertEquals(0f, level.pitch());
        assertEquals(0f, level.roll());
        // From a roll of 10, points far forward and aft at uneven depths give a roll of 8.5.
        assertEquals(8.5f, step(new Vector3f(), 10f, 0, 0, BOAT, List.of(at(1, 30, 0.9), at(-1, -30, 0.1))).roll(), 1e-5);
    }

    @Test
    void samplingTurnsDepthIntoSubmersionAndPlacesHullPointsByYaw() {
        // The span is centred on the point: 63 against a surface at 64 with span 2 gives (64-62)/2
        // = 1, 65 gives 0, 64 gives 0.5, and a NaN surface gives 0.
        assertEquals(1.0, ShipSampling.submersionFraction(63, 64, 2));
        assertEquals(0.0, ShipSampling.submersionFraction(65, 64, 2));
        assertEquals(0.5, ShipSampling.submersionFraction(64, 64, 2));
        assertEquals(0.0, ShipSampling.submersionFraction(60, Double.NaN, 2));
        assertEquals(0.6, ShipSampling.submersionFraction(63.99, 64, 0), 1e-9);
        // At yaw 90, a local +x offset of 1 lands on world +z, and local y adds to the base
        // height.
        assertArrayEquals(new double[] {10, 64.8, 21}, ShipSampling.worldPointFor(new Vector3f(1, 0.8f, 0), 10, 64, 20, 90f), 1e-6);
        ShipSampling.Geometry boat = ShipSampling.hullLocalGeometry(Bundled.blueprint("boat"), Bundled.REGISTRY);
        // The bundled boat gives 5 points and a draft span of 1.6, each point at local height 0.8
        // with submersion 0.5; a null blueprint gives no points.
        assertEquals(5, boat.localPoints().size());
        assertEquals(1.6, boat.draftSpanM(), 1e-6);
        assertTrue(boat.localPoints().stream().allMatch(p -> Math.abs(p.localPos().y - 0.8f) < 1e-6 && p.submersion() == 0.5));
        assertEquals(List.of(), ShipSampling.hullLocalGeometry(null, Bundled.REGISTRY).localPoints());
    }
}
