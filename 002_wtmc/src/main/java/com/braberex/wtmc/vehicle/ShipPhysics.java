package com.braberex.wtmc.vehicle;

import java.util.List;

import org.joml.Vector3f;

/**
 * Boat physics for {@link VehicleEntity}.
 *
 * A vehicle-agnostic numeric kernel with a single {@code integrate} entry point.
 * All inputs come in, a complete {@link Result} goes out.
 *
 * The caller supplies the pre-sampled hull {@link SamplePoint}s (body-local
 * position + per-point submersion in {@code [0, 1]}); how those were derived
 * is the caller's problem and the kernel only sees the result. That makes
 * every formula here testable without {@code Minecraft}.
 *
 * <ul>
 *   <li><b>Buoyancy.</b> A body whose mass exceeds its
 *       {@code buoyancyM3 * 1000} kg is a <em>sinking</em> boat and gets a
 *       constant downward acceleration; otherwise vertical velocity is
 *       damped toward the equilibrium submersion.</li>
 *   <li><b>Free pitch / roll.</b> Roll is driven by lateral submersion
 *       imbalance; pitch by longitudinal imbalance. No angle caps — only an
 *       angular-velocity damper and rate limit.</li>
 *   <li><b>Computed engine accel.</b>
 *       <pre>  thrustAccelMs2 = throttle · THRUST_ACCEL_MS2_PER_HP_PER_TON · powerHp / massTon</pre></li>
 *   <li><b>Quadratic fluid drag.</b>
 *       <pre>  dragAccelMs2 = DRAG_K · vForwardMs · |vForwardMs|</pre></li>
 * </ul>
 *
 * Velocities are in blocks/tick; accelerations are computed in m/s² and
 * converted at 20 ticks per second.
 */
public final class ShipPhysics {

    private ShipPhysics() {}

    /** Vanilla Minecraft tick rate. Used to convert MC velocities (blocks/tick) to m/s. */
    public static final double TICKS_PER_SECOND = 20.0;

    /** Real-world gravity. */
    private static final double GRAVITY_MS2 = 9.8;

    /**
     * Density of water (kg/m^3). {@code buoyancyM3} times this is the mass
     * the hull can carry before it sinks.
     */
    private static final double WATER_DENSITY_KG_M3 = 1000.0;

    /** km/h → m/s conversion. */
    private static final double KMH_TO_MS = 1000.0 / 3600.0;

    /**
     * Gain applied per tick to the (equilibrium - actual) submersion gap
     * when buoyancy can support the mass.
     */
    private static final double BUOYANCY_RESPONSE_PER_TICK = 0.10;

    /** Fraction of vertical velocity removed per tick while buoyancy settles. */
    private static final double BUOYANCY_DAMPING_PER_TICK = 0.55;

    /**
     * Constant downward accel applied once {@code massKg > buoyancyM3 *
     * WATER_DENSITY_KG_M3}.
     */
    private static final double SINKING_RESIDUAL_ACCEL_MS2 = 2.0;

    /**
     * Degrees of pitch/roll rate per tick per unit of imbalance applied.
     */
    private static final double ATTITUDE_RESPONSE_DEG_PER_TICK = 6.0;

    /** Blend factor between the previous attitude rate and the target rate. */
    private static final double ATTITUDE_DAMPING_PER_TICK = 0.50;

    /** Maximum attitude rate per tick (deg/tick). */
    private static final double ATTITUDE_RATE_MAX_DEG_PER_TICK = 6.0;

    /** Engine thrust acceleration (m/s²) per hp/ton at full throttle. */
    private static final double THRUST_ACCEL_MS2_PER_HP_PER_TON = 0.03;

    /** Quadratic fluid drag coefficient (1/m). */
    private static final double DRAG_K = 0.020;

    /** Per-tick fraction of forward speed kept while out of water. */
    private static final double LAND_COAST_FRICTION_PER_TICK = 0.90;

    /** Yaw rate at full steer and full steering authority (deg/sec). */
    private static final double STEER_RATE_DEG_S_AT_REF_SPEED = 25.0;

    /**
     * Forward speed (m/s) at which steering reaches full authority; below it
     * authority scales linearly with speed.
     */
    private static final double STEER_REF_SPEED_MS = 4.0;

    /**
     * One hull sample point. {@code localPos} is body-local.
     * {@code submersion}: {@code 0} = fully above water, {@code 1} = fully
     * submerged, fractional for partial water column; clamped to {@code [0, 1]}.
     */
    public record SamplePoint(Vector3f localPos, double submersion) {
        public SamplePoint {
            submersion = clamp(submersion, 0.0, 1.0);
        }
    }

    /**
     * Output of one tick: velocity, yaw, roll, pitch and attitude rates.
     * {@code movement} is the per-tick position delta.
     */
    public record Result(
            Vector3f velocity,
            float yaw,
            float roll,
            float pitch,
            Vector3f movement,
            boolean sinking,
            double rollRateDegPerTick,
            double pitchRateDegPerTick
    ) {}

    /**
     * One tick of hull physics.
     *
     * @param velocity current MC-units velocity.
     * @param yaw current yaw in degrees.
     * @param roll current roll (degrees, signed).
     * @param pitch current pitch (degrees, signed).
     * @param rollRate current angular velocity about forward axis (deg/tick).
     * @param pitchRate current angular velocity about lateral axis (deg/tick).
     * @param throttle forward command, [-1, 1].
     * @param steer lateral command, [-1, 1].
     * @param stats aggregated body stats.
     * @param samples pre-sampled hull points. May be empty; the body is then
     *        treated as out of water.
     */
    public static Result integrate(
            Vector3f velocity,
            float yaw,
            float roll,
            float pitch,
            double rollRate,
            double pitchRate,
            double throttle,
            double steer,
            VehicleStats stats,
            List<SamplePoint> samples
    ) {
        throttle = clamp(throttle, -1.0, 1.0);
        steer = clamp(steer, -1.0, 1.0);

        // 1. buoyancy / waterlevel.
        // We aggregate sample submersion w, then solve:
        //   if bodyMassKg > buoyancyM3 * 1000   → sinking, vy -= sinkAccel
        //   else                                → equilibrate toward waterline
        double avgSubmersion = averageSubmersion(samples);
        // Null or empty samples average to 0, so the body counts as out of water.
        boolean onWater = avgSubmersion > 1.0e-6;

        double displaceableKg = stats.buoyancyM3() * WATER_DENSITY_KG_M3;
        // Strictly greater: buoyancyM3 of 2 carries up to 2000 kg and sinks at 2000.1 kg.
        boolean sinking = stats.massKg() > displaceableKg;

        double newVy;
        if (!onWater) {
            // Airborne: just gravity
            newVy = velocity.y - (GRAVITY_MS2 / 400.0);
        } else if (sinking) {
            // Overloaded: residual downward accel only
            double sinkAccelPerTick2 = SINKING_RESIDUAL_ACCEL_MS2 / 400.0; // m/s² → mc/tick²
            // 2.0 / 400 = 0.005 blocks/tick². Nothing damps this, so the sink speed keeps growing
            // each tick.
            newVy = velocity.y - sinkAccelPerTick2;
        } else {
            // Floating: target a equilibrium submersion = bodyMass/displaceable.
            // err = (target - actual); we respond proportionally so the body
            // settles smoothly between waterline crossings instead of flapping.
            double fEq = (displaceableKg > 0)
                    ? clamp(stats.massKg() / displaceableKg, 0.0, 1.0)
                    : 0.0;
            // Example: 500 kg on 1 m³ gives fEq 0.5. With average submersion 0.3, err is 0.2. A vy
            // of 0.1 damps to 0.045, and newVy = 0.045 - 0.02 = 0.025. A positive err lowers vy so
            // the hull settles deeper.
            double err = fEq - avgSubmersion;
            double damped = velocity.y * (1.0 - BUOYANCY_DAMPING_PER_TICK);
            newVy = damped - err * BUOYANCY_RESPONSE_PER_TICK;
        }

        // 2. attitude response.
        // Hull half-length from the samples' longitudinal extent.
        double halfLenM = 1.0;
        // The half-length starts at 1, so scale = 10 / halfLen stays at 1 up to a half-length of
        // 10. A half-length of 20 gives 0.5.
        for (SamplePoint sp : samples) halfLenM = Math.max(halfLenM, Math.abs(sp.localPos().z));
        // Attitude response shrinks with hull length, floored at 0.06, and is
        // switched off entirely for hulls 30 blocks or longer.
        double attitudeScale = (halfLenM >= 30.0)
                ? 0.0
                : clamp(10.0 / halfLenM, 0.06, 1.0);

        // Roll and pitch target rates follow the submersion imbalance across the hull.
        double rollTargetRate = 0;
        double pitchTargetRate = 0;
        if (onWater) {
            // Each imbalance lies in [-1, 1], so a target rate is at most ±6 deg/tick times the
            // scale.
            rollTargetRate = computeLateralImbalance(samples) * ATTITUDE_RESPONSE_DEG_PER_TICK * attitudeScale;
            pitchTargetRate = computeLongitudinalImbalance(samples) * ATTITUDE_RESPONSE_DEG_PER_TICK * attitudeScale;
        }
        // Halfway blend, then clamped. Example: a current rate of 4 and a target of 2 give 3
        // deg/tick.
        double newRollRate = clamp(
                rollRate * (1.0 - ATTITUDE_DAMPING_PER_TICK) + rollTargetRate * ATTITUDE_DAMPING_PER_TICK,
                -ATTITUDE_RATE_MAX_DEG_PER_TICK, ATTITUDE_RATE_MAX_DEG_PER_TICK);
        double newPitchRate = clamp(
                pitchRate * (1.0 - ATTITUDE_DAMPING_PER_TICK) + pitchTargetRate * ATTITUDE_DAMPING_PER_TICK,
                -ATTITUDE_RATE_MAX_DEG_PER_TICK, ATTITUDE_RATE_MAX_DEG_PER_TICK);

        // Very long hulls don't roll or pitch; existing attitude decays instead.
        float newRoll = roll + (float) newRollRate;
        float newPitch = pitch + (float) newPitchRate;
        // With a zero scale, angles shrink by 15% per tick: 10° becomes 8.5°, then 7.2°.
        if (attitudeScale <= 0) {
            newRollRate = 0;
            newPitchRate = 0;
            newRoll = roll * 0.85f; // settle quickly when scale is zero
            newPitch = pitch * 0.85f;
        }

        // 3. forward kinematics — project velocity onto the heading.
        double forwardSpeed = -Math.sin(Math.toRadians(yaw)) * velocity.x
                + Math.cos(Math.toRadians(yaw)) * velocity.z;

        // Convert to m/s for drag computation, back to mc/tick for integration.
        double forwardSpeedMs = forwardSpeed * TICKS_PER_SECOND;
        double newForwardSpeedMs;
        // Out of water, thrust is ignored and forward speed keeps 90% per tick.
        if (!onWater) {
            // Out of water: coast with friction.
            newForwardSpeedMs = forwardSpeedMs * LAND_COAST_FRICTION_PER_TICK;
        } else {
            // Engine thrust in m/s² from hp/ton; negative throttle gives reverse thrust.
            double massTon = Math.max(1e-6, stats.massKg() / 1000.0);
            // The mass floor avoids dividing by zero for a massless body. Example: 200 hp on 2000
            // kg is 100 hp/ton, which gives 3 m/s² at full throttle.
            double hpPerTon = stats.totalPowerHp() / massTon;
            // Zero or negative total power gives no thrust at any throttle.
            double thrustAccelMs2 = (stats.totalPowerHp() > 0)
                    ? throttle * THRUST_ACCEL_MS2_PER_HP_PER_TON * hpPerTon
                    : 0;
            // Quadratic drag: opposes current forward speed
            double dragAccelMs2 = DRAG_K * forwardSpeedMs * Math.abs(forwardSpeedMs);
            double netAccelMs2 = thrustAccelMs2 - dragAccelMs2;
            // m/s² → blocks/tick² (20 ticks per second, squared).
            double netAccelPerTick2 = netAccelMs2 / 400.0;
            // Integration runs in blocks/tick, and the value is then scaled back to m/s.
            newForwardSpeedMs = (forwardSpeed + netAccelPerTick2) * TICKS_PER_SECOND;
        }
        double newForwardSpeed = newForwardSpeedMs / TICKS_PER_SECOND;

        // Steering authority scales with forward speed so a stationary ship
        // can't pivot in place — but only on water.
        double speedAuthority = onWater
                ? clamp(Math.abs(forwardSpeedMs) / STEER_REF_SPEED_MS, 0.0, 1.0)
                : 0.0;
        double yawRateDegS = onWater
                ? steer * STEER_RATE_DEG_S_AT_REF_SPEED * speedAuthority
                : 0.0;
        float newYaw = yaw + (float) (yawRateDegS / TICKS_PER_SECOND);

        // Rebuild MC velocity vector from the updated forward speed.
        double yawRad = Math.toRadians(newYaw);
        float vx = (float) (-Math.sin(yawRad) * newForwardSpeed);
        float vz = (float) (Math.cos(yawRad) * newForwardSpeed);
        Vector3f newVelocity = new Vector3f(vx, (float) newVy, vz);

        // Per-tick position delta — caller moves the body.
        Vector3f movement = new Vector3f(newVelocity);

        return new Result(
                newVelocity, newYaw, newRoll, newPitch, movement, sinking,
                newRollRate, newPitchRate);
    }

    /**
     * Mean submersion across sample points. Null or empty input → returns 0.0.
     */
    private static double averageSubmersion(List<SamplePoint> samples) {
        if (samples == null || samples.isEmpty()) return 0.0;
        double total = 0;
        for (SamplePoint p : samples) total += p.submersion();
        return total / samples.size();
    }

    /**
     * Lateral imbalance: the negated submersion-weighted mean of lateral
     * position, negative when the +X side sits deeper.
     */
    private static double computeLateralImbalance(List<SamplePoint> samples) {
        double weightedSum = 0;
        double weightTotal = 0;
        double mean = averageSubmersion(samples);
        for (SamplePoint p : samples) {
            double x = p.localPos().x;
            if (Math.abs(x) < 1e-6) continue; // centerline samples contribute no lateral torque
            weightedSum += (p.submersion() - mean) * x; // a level hull is balanced whatever its footprint
            weightTotal += Math.abs(x);
        }
        // Samples that all sit on the centreline give no roll drive.
        if (weightTotal < 1e-6) return 0;
        // Negated so a deeper +X side drives a negative roll rate.
        return -(weightedSum / weightTotal);
    }

    /**
     * Longitudinal imbalance: the negated submersion-weighted mean of
     * longitudinal position, negative when the +Z end sits deeper.
     */
    private static double computeLongitudinalImbalance(List<SamplePoint> samples) {
        double weightedSum = 0;
        double weightTotal = 0;
        double mean = averageSubmersion(samples);
        for (SamplePoint p : samples) {
            double z = p.localPos().z;
            if (Math.abs(z) < 1e-6) continue;
            weightedSum += (p.submersion() - mean) * z; // a level hull is balanced whatever its footprint
            weightTotal += Math.abs(z);
        }
        // Samples that all sit at z = 0 give no pitch drive.
        if (weightTotal < 1e-6) return 0;
        // Negated so a deeper +Z end drives a negative pitch rate.
        return -(weightedSum / weightTotal);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
