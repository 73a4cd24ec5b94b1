package com.braberex.wtmc.vehicle;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Aerodynamic flight model — all rates are per Minecraft tick so the ride is
 * server-authoritative.
 *
 * Orientation is stored as Euler (yaw / pitch / roll). Pitch uses
 * Minecraft's convention: positive pitch = nose down. On each tick the pilot's
 * inputs are applied in the craft's own local frame (via quaternion) so that
 * after a big roll the pitch input still acts relative to the airframe.
 *
 * Plane thrust follows yaw and pitch (with a fixed pitch offset), so it has a
 * horizontal component for forward translation even at level pitch.
 */
public final class FlightPhysics {
    private FlightPhysics() {}

    public static final double TICKS_PER_SECOND = 20.0;
    private static final double GRAVITY_MS2 = 9.8;

    private static final double KMH_TO_MS = 1.0 / 3.6;

    private static final double ROLL_RATE_MAX_DEG_S = 90.0;
    private static final double PITCH_RATE_MAX_DEG_S = 40.0;
    private static final double GROUND_ATTITUDE_RECOVER_PER_TICK = 0.15;
    private static final double TAKEOFF_ROTATION_SPEED_FACTOR = 0.9;
    // Linear coast-down steps, subtracted once per tick.
    private static final double COAST_THROTTLE_DECAY_PER_TICK = 0.01;
    private static final double PLANE_KEY_ROLL_RATE_DEG_S = 24.0;
    private static final double PLANE_AD_ROLL_RECENTER_RATE_DEG_S = 60.0;
    private static final double PLANE_AD_ROLL_MAX_DEG = 80.0;
    private static final double PLANE_GROUND_TAXI_YAW_RATE_DEG_S = 12.0;
    private static final double HELI_KEY_ROLL_RATE_DEG_S = 24.0;
    private static final float PLANE_PITCH_LIMIT_DEG = 88.0F;
    private static final double COAST_ROTOR_SPIN_DECAY_PER_TICK = 1.2;

    // ===== Plane defaults =====
    private static final double PLANE_LIFT_K = 1.7;
    private static final double PLANE_TERMINAL_SINK_SPEED_MS = 40.0;

    // Throttle change per tick at full throttle input.
    private static final double PLANE_THROTTLE_RAMP_PER_TICK = 0.02;
    private static final double PLANE_STALL_PITCH_DOWN_DEG_S = 15.0;
    private static final double PLANE_STALL_CONTROL_AUTHORITY = 0.3;
    // Stall hysteresis: recovery requires exceeding stall_speed * factor.
    private static final double PLANE_STALL_RECOVERY_SPEED_FACTOR = 1.1;

    // Donor-derived thrust and drag factors.
    private static final double PLANE_DONOR_ACCEL_FACTOR = 0.09;
    private static final double PLANE_DONOR_VERTICAL_THRUST_FACTOR = 0.6;
    private static final double PLANE_DONOR_DRAG_COEF = 0.96;
    private static final double PLANE_DONOR_TOP_SPEED_FACTOR = 1.0;

    // Yaw rate at a full 90° turning bank.
    private static final double PLANE_MAX_TURN_RATE_DEG_S = 30.0;

    // Threshold factors applied to stall_speed_ms to compute take-off speed.
    private static final double PLANE_TAKEOFF_SPEED_FACTOR = 1.15;

    // Prop rotation is interpolated linearly with throttle: 8° at idle, 90° at throttle=1.
    private static final double PLANE_PROP_SPIN_DEG_PER_TICK_AT_FULL_THROTTLE = 90.0;

    private static final double PLANE_PROP_SPIN_IDLE_DEG_PER_TICK  = 8.0;

    // Donor reference values for the power-derived top speed.
    private static final double PLANE_DONOR_SPEED_SLOPE_KMH_PER_HP_PER_TON = 0.3;
    private static final double PLANE_DONOR_SPEED_INTERCEPT_KMH = 90.0;
    private static final double PLANE_DONOR_SPEED_MIN_KMH = 120.0;
    private static final double PLANE_DONOR_SPEED_MAX_KMH = 280.0;
    private static final double PLANE_DONOR_TOPSPEED_OVER_TAKEOFF_FACTOR = 1.3;
    private static final double PLANE_DONOR_THRUST_PITCH_OFFSET_DEG = 10.0;
    private static final double PLANE_DONOR_LOW_THROTTLE_STALL_SINK_PER_TICK2 = 0.047;
    // ===== Helicopter =====
    private static final double HELI_MAX_CLIMB_MS       = 4.0;
    private static final double HELI_MAX_DESCEND_MS     = 3.0;
    private static final double HELI_SECONDS_TO_MAX_CLIMB = 2.0;

    private static final double HELI_MAX_SPEED_MS       = 20.0;
    private static final double HELI_SECONDS_TO_MAX_SPEED = 6.0;

    // ===== Helicopter input handling =====
    private static final double HELI_PITCH_RATE_DEG_S = 35.0;

    private static final double HELI_ROLL_RATE_DEG_S = 35.0;

    // ===== Rotor spin animation =====
    // Main rotor spin at full collective.
    private static final double HELI_ROTOR_SPIN_MAX_DEG_PER_TICK = 180.0;

    // Collective that holds altitude.
    public static final double HELI_COLLECTIVE_HOVER = 0.5;

    /** Lowers the accumulated throttle by a fixed step, not below zero. */
    public static double decayCoastThrottle(double accumulatedThrottle) {
        // At 0.01 per tick, full throttle coasts to zero in 100 ticks (5 s).
        return Math.max(0.0, accumulatedThrottle - COAST_THROTTLE_DECAY_PER_TICK);
    }

    /** Lowers the rotor spin by a fixed step, not below zero. */
    public static double decayCoastRotorSpin(double rotorSpinDegPerTick) {
        // At 1.2°/tick, a rotor at 180°/tick stops in 150 ticks (7.5 s).
        return Math.max(0.0, rotorSpinDegPerTick - COAST_ROTOR_SPIN_DECAY_PER_TICK);
    }

    public record Result(Vector3f velocity, float yaw, float pitch, float roll,
                  boolean stalled, Vector3f movement, double rotorSpinDegPerTick,
                  double effectivePitchStick, double effectiveRollStick,
                  // Roll component without the A/D key bank.
                  float turningRoll,
                  // A/D key bank roll (deg).
                  float adRoll) {}

    /**
     * Fixed-wing integration with internal throttle accumulation.
     *
     *   throttleIn == +1 → accumulated rises by PLANE_THROTTLE_RAMP_PER_TICK
     *   throttleIn ==  0 → accumulated holds
     *   throttleIn == -1 → accumulated falls by PLANE_THROTTLE_RAMP_PER_TICK
     *
     * The accumulated throttle stays within 0..1. The previous tick is treated
     * as not stalled.
     */
    @SuppressWarnings("unused")
    public static PlaneResult integratePlane(Vector3f velocity, float yaw, float pitch, float roll,
                                             double throttleIn, double accumulatedThrottle,
                                             double pitchIn, double rollIn, double strafeIn,
                                             double effectivePitchStick, double effectiveRollStick,
                                             double adRoll,
                                             VehicleStats s, boolean onGround) {
        // Passing wasStalled = false means the recovery threshold is never raised above stall
        // speed.
        return integratePlane(velocity, yaw, pitch, roll,
                throttleIn, accumulatedThrottle,
                pitchIn, rollIn, strafeIn,
                effectivePitchStick, effectiveRollStick,
                adRoll,
                s, onGround, false);
    }

    /**
     * @param wasStalled stall state from the previous tick; while stalled,
     *        recovery needs PLANE_STALL_RECOVERY_SPEED_FACTOR × stall speed.
     * @param effectivePitchStick unused; the new value is the gated pitch input.
     * @param effectiveRollStick  unused; the new value is the gated roll input.
     * @param adRoll A/D key bank roll (deg) from the previous tick.
     */
    public static PlaneResult integratePlane(Vector3f velocity, float yaw, float pitch, float roll,
                                             double throttleIn, double accumulatedThrottle,
                                             double pitchIn, double rollIn, double strafeIn,
                                             double effectivePitchStick, double effectiveRollStick,
                                             double adRoll,
                                             VehicleStats s, boolean onGround, boolean wasStalled) {

        throttleIn = clamp(throttleIn, -1, 1);
        pitchIn    = clamp(pitchIn,    -1, 1);
        rollIn     = clamp(rollIn,     -1, 1);
        strafeIn   = clamp(strafeIn,   -1, 1);

        // ===== Throttle ramp =====
        double newThrottle = clamp(accumulatedThrottle + throttleIn * PLANE_THROTTLE_RAMP_PER_TICK, 0.0, 1.0);

        // ===== Derived speeds =====
        double stallSpeedMs = s.liftCoef() > 0
                ? Math.sqrt(s.massKg() * GRAVITY_MS2 / (PLANE_LIFT_K * s.liftCoef()))
                : Double.POSITIVE_INFINITY;
        // Stall speed is sqrt(m·g / (1.7 · liftCoef)). Example: 1000 kg with liftCoef 10 gives
        // sqrt(9800 / 17) ≈ 24 m/s, which is 1.2 per tick, with take-off at 1.38 per tick. A
        // liftCoef of 0 or less makes it infinite, so the plane counts as stalled whenever
        // airborne.
        double stallSpeedMsPerTick  = stallSpeedMs / TICKS_PER_SECOND;
        double takeoffSpeedMsPerTick = stallSpeedMsPerTick * PLANE_TAKEOFF_SPEED_FACTOR;
        // Donor-derived top speed from power-to-weight, kept above the take-off speed.
        double massTon = Math.max(1e-6, s.massKg() / 1000.0);
        double hpPerTon = s.totalPowerHp() / massTon;
        double takeoffSpeedKmhForCap = Double.isFinite(stallSpeedMs) ? stallSpeedMs * PLANE_TAKEOFF_SPEED_FACTOR * 3.6 : 0.0;
        double topSpeedMinKmh = Math.max(PLANE_DONOR_SPEED_MIN_KMH,
                takeoffSpeedKmhForCap * PLANE_DONOR_TOPSPEED_OVER_TAKEOFF_FACTOR);
        // Example: 500 hp at 2000 kg is 250 hp/t, and 0.3 × 250 + 90 = 165 km/h. At 1000 hp/t the
        // formula gives 390, which is capped to 280. The upper bound is raised to the lower one,
        // so a take-off-derived minimum above 280 km/h wins over the cap.
        double donorSpeedKmh = clamp(
                PLANE_DONOR_SPEED_SLOPE_KMH_PER_HP_PER_TON * hpPerTon + PLANE_DONOR_SPEED_INTERCEPT_KMH,
                topSpeedMinKmh,
                Math.max(topSpeedMinKmh, PLANE_DONOR_SPEED_MAX_KMH));
        // Power of zero or less gives top speed 0: there is then no thrust, and the airspeed cap
        // is skipped. Example: 165 km/h is 165 / 3.6 / 20 ≈ 2.29 per tick.
        double donorSpeedMsPerTick = (s.totalPowerHp() > 0 ? donorSpeedKmh * KMH_TO_MS : 0.0)
                / TICKS_PER_SECOND;

        // ===== Stall flag with partial control authority =====
        double priorHorizontalSpeedMsPerTick = horizontalLength(velocity);
        double priorForwardAirspeedMsPerTick = forwardAirspeed(velocity, yaw, pitch);
        // Stall hysteresis: once stalled, recovery needs a higher airspeed.
        double stallThreshold = stallSpeedMsPerTick * (wasStalled ? PLANE_STALL_RECOVERY_SPEED_FACTOR : 1.0);
        // Projects the previous velocity onto the nose direction, and is never true on the ground.
        // Example: stall 1.2 per tick; once stalled, recovery needs 1.32.
        boolean isStalled = !onGround && priorForwardAirspeedMsPerTick < stallThreshold;
        // Ground rotation is speed-gated, not just key-gated.
        boolean groundRotationAllowed = priorHorizontalSpeedMsPerTick >= stallSpeedMsPerTick * TAKEOFF_ROTATION_SPEED_FACTOR;
        // On the ground roll input is ignored, and pitch input until rotation
        // speed is reached.
        double effectivePitch = (onGround && !groundRotationAllowed) ? 0.0 : pitchIn;
        // The rotation gate uses horizontal speed, not forward airspeed. With stall at 1.2 per
        // tick, ground pitch input is accepted from 1.08.
        double effectiveRoll = onGround ? 0.0 : rollIn;

        // The stick drives the per-tick RATES directly below, not a lagged stick.
        // The effective sticks are returned for state continuity only.
        double newEffectivePitchStick = effectivePitch;
        double newEffectiveRollStick  = effectiveRoll;

        // Stall: authority collapse + constant 15°/s nose drop
        double stallAuth = isStalled ? PLANE_STALL_CONTROL_AUTHORITY : 1.0;
        // Full stick is 40/20 = 2°/tick of pitch and 90/20 = 4.5°/tick of roll. While stalled
        // these drop to 0.6 and 1.35.
        double pitchRateDegPerTick = newEffectivePitchStick * PITCH_RATE_MAX_DEG_S / TICKS_PER_SECOND * stallAuth;
        double rollRateDegPerTick  = newEffectiveRollStick  * ROLL_RATE_MAX_DEG_S / TICKS_PER_SECOND * stallAuth;
        if (isStalled) {
            // Positive pitch is nose down, so this 0.75°/tick drops the nose even with no stick
            // input.
            pitchRateDegPerTick += PLANE_STALL_PITCH_DOWN_DEG_S / TICKS_PER_SECOND;
        }

        // A/D key bank: rolls while held in the air, recentres at a fixed rate
        // when released, and settles toward level on the ground.
        double gatedStrafeIn = onGround ? 0.0 : strafeIn;
        double adRollRateDegPerTick = gatedStrafeIn * PLANE_KEY_ROLL_RATE_DEG_S / TICKS_PER_SECOND;
        float newAdRoll;
        if (onGround) {
            // Shrinks the key bank geometrically rather than snapping it: 20 → 17 → 14.45.
            newAdRoll = (float) (adRoll + (0.0 - adRoll) * GROUND_ATTITUDE_RECOVER_PER_TICK);
        } else if (Math.abs(gatedStrafeIn) > 1e-9) {
            newAdRoll = wrapDegrees((float) clamp(adRoll + adRollRateDegPerTick,
                    -PLANE_AD_ROLL_MAX_DEG, PLANE_AD_ROLL_MAX_DEG));
        } else {
            double maxRecovery = PLANE_AD_ROLL_RECENTER_RATE_DEG_S / TICKS_PER_SECOND;
            // Released keys recentre by 3°/tick and snap to 0 within that: 10 → 7 → 4 → 1 → 0.
            newAdRoll = (float) (Math.abs(adRoll) <= maxRecovery ? 0.0 : adRoll - Math.copySign(maxRecovery, adRoll));
        }

        // With pilot pitch/roll input the rotation is applied around the full
        // (turning + key bank) roll; the key bank is then taken out again.
        Quaternionf q;

        // Uses the incoming key bank, not newAdRoll. newTurningRoll subtracts that same value, so
        // the key bank never ends up in the turning roll.
        double combinedRollFwd = wrapDegrees(roll + (float) adRoll);
        boolean hasAttitudeInput = Math.abs(effectivePitch) > 1e-9 || Math.abs(effectiveRoll) > 1e-9;
        // hasAttitudeInput looks only at stick input. A stall nose drop alone rotates about the
        // turning roll, without the key bank.
        float controlBasisRoll = hasAttitudeInput ? (float) combinedRollFwd : roll;
        Quaternionf qRoll = orientationQuatZXY(0, (float) (pitchRateDegPerTick), (float) (rollRateDegPerTick));
        Quaternionf qState = orientationQuatZXY(yaw, pitch, controlBasisRoll);
        q = qRoll.mul(qState);
        // The expected angles are last tick's values plus this tick's rates, so continuousEuler
        // keeps the branch that continues from the previous tick.
        float[] ef = continuousEuler(q, pitch + (float) pitchRateDegPerTick, yaw, controlBasisRoll + (float) rollRateDegPerTick);
        float newPitch = ef[0];
        float newYaw = ef[1];
        float newTurningRoll = hasAttitudeInput ? wrapDegrees(ef[2] - (float) adRoll) : ef[2];
        newPitch = wrapDegrees(newPitch);

        if (onGround) {
            // Keep ground attitude settled: roll always recovers toward level,
            // pitch too until rotation speed is reached.
            double targetRoll = 0.0;
            // On the ground the quaternion roll is discarded and roll eases 15% toward level each
            // tick: 10° → 8.5° → 7.225°.
            newTurningRoll = roll + (float) ((targetRoll - roll) * GROUND_ATTITUDE_RECOVER_PER_TICK);

            if (!groundRotationAllowed) {
                newPitch = pitch + (float) ((0.0 - pitch) * GROUND_ATTITUDE_RECOVER_PER_TICK);
            }
        }
        float newRoll = wrapDegrees(newTurningRoll + newAdRoll);
        // Banked turn in the air: yaw rate proportional to sin(turning roll).
        // On the ground A/D steers the yaw directly.
        double bankTurnRateDegS = onGround ? 0.0 : PLANE_MAX_TURN_RATE_DEG_S * Math.sin(Math.toRadians(newTurningRoll));
        // Uses raw strafeIn because gatedStrafeIn is always 0 on the ground. Full A/D taxis at
        // 0.6°/tick.
        double groundTaxiYawRateDegS = onGround ? strafeIn * PLANE_GROUND_TAXI_YAW_RATE_DEG_S : 0.0;
        newYaw += (float) ((bankTurnRateDegS + groundTaxiYawRateDegS) / TICKS_PER_SECOND);

        // ===== Thrust: follows yaw and pitch, offset by a fixed pitch angle =====
        double forwardThrustMsPerTick = newThrottle * donorSpeedMsPerTick * PLANE_DONOR_ACCEL_FACTOR;
        // Each tick thrust adds 9% of the top speed per unit throttle. With drag 0.96 the uncapped
        // steady speed is 24 × thrust, about 2.16 × top speed at full throttle, so the cap below
        // is what limits speed.
        double yawRad   = Math.toRadians(newYaw);
        // Positive pitch is nose down, so subtracting 10° tilts thrust nose-up. At level pitch
        // thrustY is +sin(10°) × 0.6 ≈ 0.104 × thrust, a small climb component.
        double pitchRad = Math.toRadians(newPitch - PLANE_DONOR_THRUST_PITCH_OFFSET_DEG);
        double cosTh    = Math.cos(pitchRad);
        double sinTh    = Math.sin(pitchRad);
        double thrustX  = -Math.sin(yawRad) * cosTh * forwardThrustMsPerTick;
        double thrustY  = -sinTh * forwardThrustMsPerTick * PLANE_DONOR_VERTICAL_THRUST_FACTOR;
        double thrustZ  =  Math.cos(yawRad) * cosTh * forwardThrustMsPerTick;

        // Net vertical acceleration: gravity, cancelled in proportion to throttle,
        // plus extra sink at low throttle.
        // Gravity per tick squared: 9.8 / (20 × 20) = 0.0245. At throttle 1 it is fully cancelled.
        // At throttle 0 the net is -0.0245 - 0.047 = -0.0715 per tick², and at 0.5 it is -0.03575.
        double gravityPerTick2 = GRAVITY_MS2 / (TICKS_PER_SECOND * TICKS_PER_SECOND);
        double verticalAccelMsPerTick = -gravityPerTick2;
        verticalAccelMsPerTick += gravityPerTick2 * newThrottle;
        verticalAccelMsPerTick -= PLANE_DONOR_LOW_THROTTLE_STALL_SINK_PER_TICK2 * (1.0 - newThrottle);

        // Airspeed cap: after thrust and drag, scale vX,vZ down proportionally to
        // the top speed, keeping the horizontal direction.
        double rawVx = (velocity.x + thrustX) * PLANE_DONOR_DRAG_COEF;
        double rawVz = (velocity.z + thrustZ) * PLANE_DONOR_DRAG_COEF;
        double vNorm = donorSpeedMsPerTick * PLANE_DONOR_TOP_SPEED_FACTOR;
        double m = Math.sqrt(rawVx * rawVx + rawVz * rawVz);
        // Skipped when top speed is 0. Otherwise m > vNorm > 0, so k lies in (0, 1).
        if (vNorm > 0 && m > vNorm) {
            double k = vNorm / m;
            rawVx *= k;
            rawVz *= k;
        }

        double newAirspeedMsPerTick = Math.sqrt(rawVx * rawVx + rawVz * rawVz);
        // Checked after drag and the cap. The plane leaves the ground only once the new horizontal
        // speed reaches 1.15 × stall speed, and until then vY is held at 0.
        boolean staysGrounded = onGround && newAirspeedMsPerTick < takeoffSpeedMsPerTick;

        // Vertical velocity is composed directly: while the aircraft stays grounded
        // vY is 0; otherwise it is the damped sum of vertical thrust and net gravity.
        double newVy;
        if (staysGrounded) {
            newVy = 0.0;
        } else {
            // Drag also damps vY, so sink levels off. At throttle 0 with no vertical thrust, v =
            // (v - 0.0715) × 0.96 settles at 24 × -0.0715 ≈ -1.72 per tick, about 34 m/s.
            double rawVy = (velocity.y + thrustY + verticalAccelMsPerTick) * PLANE_DONOR_DRAG_COEF;
            newVy = rawVy;
        }

        Vector3f nv = new Vector3f((float) rawVx, (float) newVy, (float) rawVz);
        Vector3f movement = new Vector3f(nv);

        // Example: throttle 0.5 gives 8 + 0.5 × 82 = 49°/tick. At or below 1e-6 the prop stops
        // entirely instead of idling at 8.
        double rotorSpin = newThrottle > 1e-6 ? (PLANE_PROP_SPIN_IDLE_DEG_PER_TICK
                + newThrottle * (PLANE_PROP_SPIN_DEG_PER_TICK_AT_FULL_THROTTLE - PLANE_PROP_SPIN_IDLE_DEG_PER_TICK)) : 0;
        Result r = new Result(nv, newYaw, newPitch, newRoll,
                isStalled, movement, rotorSpin,
                newEffectivePitchStick, newEffectiveRollStick, newTurningRoll, newAdRoll);
        return new PlaneResult(r, newThrottle);
    }

    /**
     * Plane result bundled with the new accumulated throttle for server-side persistence.
     */
    public record PlaneResult(Result result, double newAccumulatedThrottle) {}

    public static Result integrateHeli(Vector3f velocity, float yaw, float pitch, float roll,
                                       double throttle, double pitchIn, double rollIn, double strafeIn,
                                       double effectivePitchStick, double effectiveRollStick,
                                       VehicleStats s, boolean onGround) {
        throttle = clamp(throttle, 0, 1);
        pitchIn  = clamp(pitchIn,  -1, 1);
        rollIn   = clamp(rollIn,   -1, 1);
        strafeIn = clamp(strafeIn, -1, 1);
        // Without power, collective is ignored: the heli falls and both horizontal targets are 0.
        boolean hasCollective = s.totalPowerHp() > 0;

        // Collective at HELI_COLLECTIVE_HOVER targets zero vertical speed.
        double newVy;
        // Above the hover collective the rotor lifts the heli off the ground.
        if (onGround && !(hasCollective && throttle > HELI_COLLECTIVE_HOVER)) {
            newVy = 0;
        } else if (hasCollective && !(throttle <= 0)) {
            // Collective maps linearly on either side of hover. 1.0 gives a 4 m/s climb (0.2 per
            // tick). 0.25 gives -0.5 × 3 = -1.5 m/s (-0.075 per tick).
            double diff = throttle - HELI_COLLECTIVE_HOVER;
            double targetVsMsPerTick = (diff >= 0 ? (diff / HELI_COLLECTIVE_HOVER) * HELI_MAX_CLIMB_MS
                    : (diff / HELI_COLLECTIVE_HOVER) * HELI_MAX_DESCEND_MS) / TICKS_PER_SECOND;
            double maxDeltaVsMsPerTick = HELI_MAX_CLIMB_MS / HELI_SECONDS_TO_MAX_CLIMB / (TICKS_PER_SECOND * TICKS_PER_SECOND);
            double curY = velocity.y;
            // Vertical speed moves at most 0.005 per tick toward the target, so going from 0 to
            // 0.2 takes 40 ticks (2 s).
            if (curY < targetVsMsPerTick) newVy = Math.min(targetVsMsPerTick, curY + maxDeltaVsMsPerTick);
            else if (curY > targetVsMsPerTick) newVy = Math.max(targetVsMsPerTick, curY - maxDeltaVsMsPerTick);
            else newVy = curY;
        } else {
            // No power or collective: the heli falls under gravity, capped at a terminal sink rate.
            double gravityMsPerTick = GRAVITY_MS2 / (TICKS_PER_SECOND * TICKS_PER_SECOND);
            // -2.0 per tick is 40 m/s. Gravity adds 0.0245 per tick until that limit is reached.
            double sinkLimit = -2.0;
            newVy = Math.max(sinkLimit, velocity.y - gravityMsPerTick);
        }

        double effectivePitch = onGround ? 0.0 : pitchIn;
        double effectiveRoll  = onGround ? 0.0 : rollIn;
        double targetPitch = effectivePitch * HELI_PITCH_RATE_DEG_S / TICKS_PER_SECOND;
        // A/D adds a key roll rate on top of the roll stick in the air.
        double adRollTarget = onGround ? 0.0 : (strafeIn * HELI_KEY_ROLL_RATE_DEG_S / TICKS_PER_SECOND);
        double targetRoll = (onGround ? 0.0 : (rollIn * HELI_ROLL_RATE_DEG_S / TICKS_PER_SECOND)) + adRollTarget;

        Quaternionf target = orientationQuatZXY(0, (float) targetPitch, (float) targetRoll);
        Quaternionf curQ   = orientationQuatZXY(yaw, pitch, roll);
        Quaternionf newQ   = target.mul(curQ);
        // Decomposed directly, without the expected-value branch tracking used for the plane.
        float[] euler = eulerFromOrientationQuat(newQ);
        float newPitch = euler[0];
        float newYaw = euler[1];
        float newRoll = euler[2];

        // Uses the same 15% settling as the plane. Yaw is held, so the heli cannot turn on the
        // ground.
        if (onGround) {
            newRoll  = roll  + (float) ((0.0 - roll)  * GROUND_ATTITUDE_RECOVER_PER_TICK);
            newPitch = pitch + (float) ((0.0 - pitch) * GROUND_ATTITUDE_RECOVER_PER_TICK);
            newYaw   = yaw; // frozen on ground
        }

        // Horizontal speed ramps toward a target set by pitch (forward) and roll (side).
        double accelStep = HELI_MAX_SPEED_MS / HELI_SECONDS_TO_MAX_SPEED / (TICKS_PER_SECOND * TICKS_PER_SECOND);
        double headingRad = Math.toRadians(newYaw);
        // Nose down (positive pitch) flies forward; a right bank (positive roll) slides right, i.e. against the
        // side axis below, which points left.
        double targetFwdMsPerTick =
                (hasCollective && !onGround) ? Math.sin(Math.toRadians(newPitch)) * HELI_MAX_SPEED_MS / TICKS_PER_SECOND : 0;
        double targetSidMsPerTick =
                (hasCollective && !onGround) ? -Math.sin(Math.toRadians(newRoll)) * HELI_MAX_SPEED_MS / TICKS_PER_SECOND : 0;
        // Splits world velocity into heading-forward (-sin, cos) and heading-side (cos, sin). The
        // reconstruction below uses the same orthonormal basis, so each axis ramps independently.
        double headFwd = -Math.sin(headingRad) * velocity.x + Math.cos(headingRad) * velocity.z;
        double headSid =  Math.cos(headingRad) * velocity.x + Math.sin(headingRad) * velocity.z;
        // Each axis moves 1/120 per tick toward its target. Full speed is 20/20 = 1.0 per tick,
        // reached from rest in 120 ticks (6 s), and a 30° tilt targets 0.5 per tick.
        headFwd = rampTo(headFwd, targetFwdMsPerTick, accelStep);
        headSid = rampTo(headSid, targetSidMsPerTick, accelStep);
        float newVx = (float) (-Math.sin(headingRad) * headFwd + Math.cos(headingRad) * headSid);
        float newVz = (float) ( Math.cos(headingRad) * headFwd + Math.sin(headingRad) * headSid);

        Vector3f newVelocity = new Vector3f(newVx, (float) newVy, newVz);
        Vector3f movement = new Vector3f(newVelocity);
        // At the hover collective of 0.5 the rotor spins at 90°/tick.
        double rotorSpin = hasCollective ? (throttle * HELI_ROTOR_SPIN_MAX_DEG_PER_TICK) : 0;
        // Never reports a stall. The key roll is already part of the roll rate, so turningRoll is
        // the full roll and adRoll is 0.
        return new Result(newVelocity, newYaw, newPitch, newRoll, false, movement, rotorSpin,
                effectivePitch, effectiveRoll, newRoll, 0.0f);
    }

    private static double rampTo(double current, double target, double step) {
        // A step of 0 or less leaves the value unchanged, and the target is never overshot.
        if (step <= 0) return current;
        if (current < target) return Math.min(target, current + step);
        if (current > target) return Math.max(target, current - step);
        return current;
    }

    private static float wrapDegrees(float d) {
        // Java's % keeps the dividend's sign, giving (-360, 360). These steps map that into [-180,
        // 180): 190 → -170, -190 → 170, 180 → -180.
        float r = d % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }

    /**
     * Orientation quaternion built as rotateZ(roll) · rotateX(pitch) · rotateY(yaw).
     */
    private static Quaternionf orientationQuatZXY(float yawDeg, float pitchDeg, float rollDeg) {
        return new Quaternionf()
                .rotateZ((float) Math.toRadians(rollDeg))
                .rotateX((float) Math.toRadians(pitchDeg))
                .rotateY((float) Math.toRadians(yawDeg));
    }

    private static float[] eulerFromOrientationQuat(Quaternionf q) {
        float x = q.x;
        float y = q.y;
        float z = q.z;
        float w = q.w;
        float xx2 = 2f * x * x;
        float yy2 = 2f * y * y;
        float zz2 = 2f * z * z;
        float xy2 = 2f * x * y;
        float yz2 = 2f * y * z;
        float zx2 = 2f * z * x;
        float wy2 = 2f * w * y;
        float wz2 = 2f * w * z;
        float wx2 = 2f * w * x;
        float r00 = 1f - yy2 - zz2;
        float r01 = xy2 - wz2;
        float r02 = zx2 + wy2;
        float r11 = 1f - zz2 - xx2;
        float r20 = zx2 - wy2;
        float r21 = yz2 + wx2;
        float r22 = 1f - xx2 - yy2;
        // Float rounding can push this element just past ±1, where asin returns NaN.
        float r21Clamped = r21 > 1f ? 1f : r21 < -1f ? -1f : r21;
        float pitch = (float) -Math.asin(r21Clamped);
        float cosPitch = (float) Math.cos(pitch);
        float yaw, roll;
        // Near pitch ±90° cos(pitch) vanishes, so roll is fixed at 0 and yaw absorbs the rest of
        // the rotation.
        if (Math.abs(cosPitch) >= 1e-4f) {
            yaw = (float) Math.atan2(r20, r22);
            float sinRoll = r01 / cosPitch;
            if (sinRoll > 1f) sinRoll = 1f; else if (sinRoll < -1f) sinRoll = -1f;
            roll = (float) Math.asin(sinRoll);
            if (Float.isNaN(roll)) roll = 0;
        } else {
            yaw = (float) Math.atan2(-r02, r00);
            roll = 0;
        }
        roll = (float) Math.toDegrees(roll);
        pitch = (float) Math.toDegrees(pitch);
        yaw = (float) Math.toDegrees(yaw);

        // asin yields roll only within ±90°; the sign of this term moves it into the other half.
        if (r11 < 0) roll = 180f - roll;

        // The result is {pitch, yaw, roll} in degrees.
        pitch = -pitch;
        yaw = -yaw;
        roll = -roll;
        return new float[]{pitch, yaw, roll};
    }

    /**
     * Limits a pitch step so the resulting pitch stays within ±limitDeg.
     */
    private static float capPitchDeltaAtLimit(float deltaDeg, float currentPitchDeg, float limitDeg) {
        if (deltaDeg > 0f) {
            float room = limitDeg - currentPitchDeg;
            return room <= 0f ? 0f : Math.min(deltaDeg, room);
        }
        if (deltaDeg < 0f) {
            float room = -limitDeg - currentPitchDeg;
            return room >= 0f ? 0f : Math.max(deltaDeg, room);
        }
        return deltaDeg;
    }

    /**
     * Returns the representative of {@code a} (in plain degrees) that lies
     * closest to {@code ref} (in plain degrees). The result may lie outside
     * [-180, 180) if that is the closest representative.
     */
    private static float nearestCycle(float a, float ref) {
        // Example: a = 170, ref = -175: round(-0.958) = -1, giving -190, which is 15° from ref.
        float k = (float) Math.round((ref - a) / 360f);
        return a + k * 360f;
    }

    /**
     * Continuous-euler wrapper: of the equivalent pitch representations
     * (p, 180 - p, -180 - p) it picks the one closest to the expected pitch,
     * so the result tracks the previous tick near the pitch = ±90° pole.
     * On an alternate branch yaw and roll are shifted by 180°, and both are
     * unwound around their expected values before the final wrap.
     */
    private static float[] continuousEuler(Quaternionf q, float expPitch, float expYaw,
                                           float expRoll) {
        // Pitch from asin stays within ±90°, so past the pole the same orientation is re-expressed
        // as 180 - p, with yaw and roll turned by 180°. Example: upstream 80° with 95° expected;
        // 100° is closer, so the alternate branch is taken.
        float[] upstreamEuler = eulerFromOrientationQuat(q);

        // Try upstream branch.
        float uPitch = nearestCycle(upstreamEuler[0], expPitch);
        // Alt branch: pitch_alt = 180 - upstream; placed onto expPitch's track.
        float altPitchRaw = 180f - upstreamEuler[0];
        float aPitch = nearestCycle(altPitchRaw, expPitch);
        // f = -180 - upstream; placed onto expPitch's track.
        float fPitchRaw = -180f - upstreamEuler[0];
        float fPitch = nearestCycle(fPitchRaw, expPitch);

        // Strict comparisons: on a tie the earlier branch is kept.
        float bestPitch = uPitch;
        boolean pickAlt = false;
        if (Math.abs(aPitch - expPitch) < Math.abs(bestPitch - expPitch)) {
            bestPitch = aPitch;
            pickAlt = true;
        }
        if (Math.abs(fPitch - expPitch) < Math.abs(bestPitch - expPitch)) {
            bestPitch = fPitch;
            pickAlt = true;
        }

        float pickBranchYaw = pickAlt ? 180f : 0f;
        float yawDelta  = upstreamEuler[1] + pickBranchYaw;
        float rollDelta = upstreamEuler[2] + pickBranchYaw;

        float yaw   = expYaw  + wrapDegrees(yawDelta  - expYaw);
        float roll  = expRoll + wrapDegrees(rollDelta - expRoll);
        return new float[]{wrapDegrees(bestPitch), wrapDegrees(yaw), wrapDegrees(roll)};
    }

    private static double horizontalLength(Vector3f v) {
        return Math.sqrt((double) v.x * v.x + (double) v.z * v.z);
    }

    private static double forwardAirspeed(Vector3f velocity, float yawDeg, float pitchDeg) {
        double yawRad = Math.toRadians(yawDeg);
        double pitchRad = Math.toRadians(pitchDeg);
        double cosPitch = Math.cos(pitchRad);
        double forwardX = -Math.sin(yawRad) * cosPitch;
        double forwardY = -Math.sin(pitchRad);
        double forwardZ =  Math.cos(yawRad) * cosPitch;
        double forwardAirspeed = velocity.x * forwardX
                + velocity.y * forwardY
                + velocity.z * forwardZ;
        // Negative projections read as 0, so tail-first or sideways motion counts as zero
        // airspeed.
        return Math.max(0.0, forwardAirspeed);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

}
