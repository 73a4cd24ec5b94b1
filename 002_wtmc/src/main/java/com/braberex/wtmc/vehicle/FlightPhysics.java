/*
 * Advances an aircraft by one game tick, either a fixed-wing plane or a helicopter, and returns
 * its new per-tick velocity, attitude, rotor spin and effective stick values. The caller passes
 * last tick's velocity, yaw, pitch and roll with the current inputs, then stores the returned
 * values to pass back on the next tick. For planes it must also pass back the ramped throttle and
 * the stalled flag, which decides stall recovery. Both integrators turn stick input into a small
 * pitch/roll step, compose it with the current orientation as quaternions, and convert the result
 * back to Euler angles. The plane path keeps those angles continuous with the previous tick. The
 * coast helpers wind throttle and rotor spin down while no one is flying.
 */
package com.braberex.wtmc.vehicle;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FlightPhysics {

    /**
     * Per-second rates are divided by this to get per-tick values, and accelerations by its
     * square. For example, gravity 9.8 / 400 gives 0.0245 per tick per tick.
     */
    public static final double TICKS_PER_SECOND = 20.0;
    private static final double GRAVITY_MS2 = 9.8;
    /**
     * Equals 1 / 3.6, so 180 km/h becomes 50 m/s.
     */
    private static final double KMH_TO_MS = 0.2777777777777778;


    private static final double ROLL_RATE_MAX_DEG_S = 90.0;
    private static final double PITCH_RATE_MAX_DEG_S = 40.0;
    private static final double STICK_LAG_PER_TICK_REMOVED_J14 = 0.0;
    private static final double LOW_SPEED_AUTHORITY_FLOOR_REMOVED_J14 = 0.0;
    /**
     * Fraction of the remaining angle removed each tick, giving an exponential return to level.
     * For example, a roll of 10 becomes 8.5 after one tick.
     */
    private static final double GROUND_ATTITUDE_RECOVER_PER_TICK = 0.15;
    private static final double TAKEOFF_ROTATION_SPEED_FACTOR = 0.9;
    private static final double COAST_THROTTLE_DECAY_PER_TICK = 0.01;
    private static final double KEY_ROLL_RATE_DEG_S = 24.0;
    private static final double KEY_ROLL_MAX_DEG = 80.0;
    private static final double GROUND_TAXI_YAW_RATE_DEG_S = 12.0;


    private static final double HELI_KEY_ROLL_RATE_DEG_S = 24.0;


    private static final float PLANE_PITCH_LIMIT_DEG = 88f;


    /**
     * 24 / 20 = 1.2 deg/tick less spin per tick, so a rotor at 180 deg/tick stops after 150 ticks.
     */
    private static final double COAST_ROTOR_SPIN_DECAY_PER_TICK = 24.0 / TICKS_PER_SECOND;
    /**
     * Used in the stall speed formula v = sqrt(m·g / (K·liftCoef)).
     */
    private static final double PLANE_LIFT_K = 1.7;
    private static final double PLANE_TERMINAL_SINK_SPEED_MS = 40.0;
    private static final double STALL_PITCH_DOWN_DEG_S = 15.0;
    private static final double STALL_CONTROL_AUTHORITY = 0.3;
    private static final double PLANE_STALL_RECOVERY_SPEED_FACTOR = 1.1;
    private static final double PLANE_MAX_TURN_RATE_DEG_S = 30.0;
    private static final double PLANE_TAKEOFF_SPEED_FACTOR = 1.15;

    private static final double PLANE_PROP_SPIN_DEG_PER_TICK_AT_FULL_THROTTLE = 90.0;
    private static final double PLANE_PROP_SPIN_IDLE_DEG_PER_TICK = 8.0;

    private static final double DONOR_ACCEL_FACTOR = 0.09;
    private static final double DONOR_VERTICAL_THRUST_FACTOR = 0.6;
    private static final double DONOR_DRAG_COEF = 0.96;
    private static final double DONOR_TOP_SPEED_FACTOR = 1.0;
    private static final double DONOR_THRUST_PITCH_OFFSET_DEG = 10.0;
    private static final double DONOR_LOW_THROTTLE_STALL_SINK_PER_TICK2 = 0.047;
    private static final double DONOR_SPEED_SLOPE_KMH_PER_HP_PER_TON = 0.3;
    private static final double DONOR_SPEED_INTERCEPT_KMH = 90.0;
    private static final double DONOR_SPEED_MIN_KMH = 120.0;
    private static final double DONOR_SPEED_MAX_KMH = 280.0;
    private static final double DONOR_TOPSPEED_OVER_TAKEOFF_FACTOR = 1.3;
    private static final double THROTTLE_RAMP_PER_TICK = 0.02;


    private static final double HELI_MAX_CLIMB_MS = 4.0;
    private static final double HELI_MAX_DESCEND_MS = 3.0;
    private static final double HELI_SECONDS_TO_MAX_CLIMB = 2.0;
    private static final double HELI_MAX_SPEED_MS = 20.0;
    private static final double HELI_SECONDS_TO_MAX_SPEED = 6.0;
    private static final double HELI_PITCH_RATE_DEG_S = 35.0;
    private static final double HELI_ROLL_RATE_DEG_S = 35.0;
    private static final double HELI_ROTOR_SPIN_MAX_DEG_PER_TICK = 180.0;
    /**
     * The collective value at which the helicopter's target vertical speed is zero. Values above
     * it climb and values below it descend.
     */
    public static final double HELI_COLLECTIVE_HOVER = 0.5;

    /**
     * Velocity and movement are in units per tick. For planes, roll is turningRoll plus adRoll.
     * The helicopter returns its roll as turningRoll and 0 as adRoll.
     */
    public record Result(
            Vector3f velocity,
            float yaw,
            float pitch,
            float roll,
            boolean stalled,
            Vector3f movement,
            double rotorSpinDegPerTick,
            double effectivePitchStick,
            double effectiveRollStick,
            float turningRoll,
            float adRoll) {
    }

    private FlightPhysics() {
    }

    /**
     * Builds the product Rz·Rx·Ry from roll, pitch and yaw in degrees. With yaw 0, it is the small
     * per-tick pitch/roll step that the integrators multiply onto the current orientation.
     */
    private static Quaternionf orientationQuatZXY(float yawDeg, float pitchDeg, float rollDeg) {
        return new Quaternionf()
                .rotateZ((float) Math.toRadians(rollDeg))
                .rotateX((float) Math.toRadians(pitchDeg))
                .rotateY((float) Math.toRadians(yawDeg));
    }

    // Converts the orientation back to {pitch, yaw, roll} in degrees.
    private static float[] eulerFromOrientationQuat(Quaternionf q) {
        // Only the rotation-matrix entries needed to recover the three angles are computed from
        // the unit quaternion.
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float xx = 2f * x * x, yy = 2f * y * y, zz = 2f * z * z;
        float xy = 2f * x * y, yz = 2f * y * z, zx = 2f * z * x;
        float wx = 2f * w * x, wy = 2f * w * y, wz = 2f * w * z;
        float m00 = 1f - yy - zz, m01 = xy - wz, m02 = zx + wy;
        float m11 = 1f - zz - xx;
        float m20 = zx - wy, m21 = yz + wx, m22 = 1f - xx - yy;

        // Float rounding can push m21 slightly past ±1, where asin would return NaN.
        float clamped = m21 > 1f ? 1f : (m21 < -1f ? -1f : m21);
        float pitchRad = (float) -Math.asin(clamped);
        float rollRad;
        float yawRad;
        float cosPitch = (float) Math.cos(pitchRad);
        // Away from ±90° pitch, yaw and roll come from the matrix. Near gimbal lock, roll is
        // forced to 0 and the whole rotation about the vertical is given to yaw.
        if (Math.abs(cosPitch) >= 1e-4f) {
            yawRad = (float) Math.atan2(m20, m22);
            float sinRollCos = m01 / cosPitch;
            if (sinRollCos > 1f) {
                sinRollCos = 1f;
            } else if (sinRollCos < -1f) {
                sinRollCos = -1f;
            }
            rollRad = (float) Math.asin(sinRollCos);
            if (Float.isNaN(rollRad)) {
                rollRad = 0f;
            }
        } else {
            yawRad = (float) Math.atan2(-m02, m00);
            rollRad = 0f;
        }
        float rollDeg = (float) Math.toDegrees(rollRad);
        float pitchDeg = (float) Math.toDegrees(pitchRad);
        float yawDeg = (float) Math.toDegrees(yawRad);
        // asin only returns -90..90, so a negative m11 means the roll is past 90° and it is
        // reflected as 180 − roll.
        if (m11 < 0f) {
            rollDeg = 180f - rollDeg;
        }
        // The three angles are negated and returned in the order pitch, yaw, roll.
        return new float[]{-pitchDeg, -yawDeg, -rollDeg};
    }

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

    // Picks the Euler representation closest to the expected angles so they don't jump between ticks.
    private static float[] continuousEuler(Quaternionf q, float expectedPitch, float expectedYaw, float expectedRoll) {
        // A pitch p with yaw y and roll r is the same orientation as pitch 180−p with yaw and roll
        // turned by 180. This gives three pitch candidates, each shifted by whole turns to lie
        // nearest the expected pitch. For example, a step from 89 to an expected 91 decodes as 89
        // with yaw and roll flipped. The candidate 180−89 = 91 wins, so the 180 shift undoes the
        // flip and yaw stays near its old value.
        float[] e = eulerFromOrientationQuat(q);
        float pA = nearestCycle(e[0], expectedPitch);
        float pB = nearestCycle(180f - e[0], expectedPitch);
        float pC = nearestCycle(-180f - e[0], expectedPitch);
        float pitch;
        boolean mirrored;
        if (Math.abs(pA - expectedPitch) <= Math.abs(pB - expectedPitch)) {
            pitch = pA;
            mirrored = false;
        } else {
            pitch = pB;
            mirrored = true;
        }
        if (Math.abs(pC - expectedPitch) < Math.abs(pitch - expectedPitch)) {
            pitch = pC;
            mirrored = true;
        }
        float shift = mirrored ? 180f : 0f;
        // Adding the wrapped difference to the expected angle gives the equivalent angle within
        // 180 of it.
        float yaw = expectedYaw + wrapDegrees(e[1] + shift - expectedYaw);
        float roll = expectedRoll + wrapDegrees(e[2] + shift - expectedRoll);
        // The final wrap keeps every angle in [-180, 180). Pitch may still exceed 90 when the nose
        // has gone over.
        return new float[]{wrapDegrees(pitch), wrapDegrees(yaw), wrapDegrees(roll)};
    }

    /**
     * Adds the whole number of turns that brings the angle closest to the target. For example,
     * -170 with target 170 gives round(340/360) = 1, so the result is 190.
     */
    private static float nearestCycle(float angle, float target) {
        return angle + 360f * Math.round((target - angle) / 360f);
    }

    /**
     * Drops 0.01 per tick, so full throttle reaches 0 after 100 ticks (5 s). The result never goes
     * below 0.
     */
    public static double decayCoastThrottle(double accumulatedThrottle) {
        return Math.max(0.0, accumulatedThrottle - COAST_THROTTLE_DECAY_PER_TICK);
    }

    public static double decayCoastRotorSpin(double rotorSpinDegPerTick) {
        return Math.max(0.0, rotorSpinDegPerTick - COAST_ROTOR_SPIN_DECAY_PER_TICK);
    }

    /**
     * newAccumulatedThrottle must be passed back as accumulatedThrottle on the next call, because
     * throttle input only ramps this value.
     */
    public record PlaneResult(Result result, double newAccumulatedThrottle) {
    }

    public static PlaneResult integratePlane(
            Vector3f velocity,
            float yaw,
            float pitch,
            float roll,
            double throttle,
            double accumulatedThrottle,
            double pitchInput,
            double rollInput,
            double adRollInput,
            double effectivePitchStick,
            double effectiveRollStick,
            double adRoll,
            VehicleStats stats,
            boolean onGround) {
        // Passes priorStalled as false, so the 1.1× stall recovery threshold never applies through
        // this overload.
        return integratePlane(
                velocity, yaw, pitch, roll, throttle, accumulatedThrottle, pitchInput, rollInput, adRollInput,
                effectivePitchStick, effectiveRollStick, adRoll, stats, onGround, false);
    }

    public static PlaneResult integratePlane(
            Vector3f velocity,
            float yaw,
            float pitch,
            float roll,
            double throttle,
            double accumulatedThrottle,
            double pitchInput,
            double rollInput,
            double adRollInput,
            double effectivePitchStick,
            double effectiveRollStick,
            double adRoll,
            VehicleStats stats,
            boolean onGround,
            boolean priorStalled) {

        // Throttle input is a rate command in [-1, 1] that moves the accumulated throttle, not the
        // throttle level itself.
        throttle = clamp(throttle, -1, 1);
        pitchInput = clamp(pitchInput, -1, 1);
        rollInput = clamp(rollInput, -1, 1);
        adRollInput = clamp(adRollInput, -1, 1);

        // Ramps 0.02 per tick and stays in [0, 1]. Holding full input from 0 reaches 1 after 50
        // ticks.
        double newThrottle = clamp(accumulatedThrottle + THROTTLE_RAMP_PER_TICK * throttle, 0, 1);

        // For example, mass 1000 kg with liftCoef 10 gives sqrt(9800 / 17) ≈ 24.0 m/s, which is
        // 1.2 per tick. A liftCoef of 0 or less makes stall speed infinite. The plane is then
        // always stalled in the air and can never rotate on the ground.
        double stallSpeedMs = stats.liftCoef() > 0
                ? Math.sqrt((stats.massKg() * GRAVITY_MS2) / (PLANE_LIFT_K * stats.liftCoef()))
                : Double.POSITIVE_INFINITY;
        double stallSpeed = stallSpeedMs / TICKS_PER_SECOND;
        double takeoffSpeed = stallSpeed * PLANE_TAKEOFF_SPEED_FACTOR;
        // The mass floor keeps the hp-per-ton division finite when mass is 0.
        double massTon = Math.max(1e-6, stats.massKg() / 1000.0);
        double hpPerTon = stats.totalPowerHp() / massTon;
        // From the example: 24.0 × 1.15 × 3.6 ≈ 99.4 km/h. The minimum top speed is max(120, 99.4
        // × 1.3 ≈ 129.2) = 129.2 km/h.
        double takeoffSpeedKmh = Double.isFinite(stallSpeedMs) ? stallSpeedMs * PLANE_TAKEOFF_SPEED_FACTOR * 3.6 : 0.0;
        double minSpeedKmh = Math.max(DONOR_SPEED_MIN_KMH, takeoffSpeedKmh * DONOR_TOPSPEED_OVER_TAKEOFF_FACTOR);
        // Top speed rises 0.3 km/h per hp/ton above 90 and is clamped to [min, 280]. If min
        // exceeds 280, min is used. For example, 300 hp/ton gives 180 km/h = 2.5 per tick. Zero
        // power gives a top speed of 0.
        double maxSpeedKmh = clamp(DONOR_SPEED_SLOPE_KMH_PER_HP_PER_TON * hpPerTon + DONOR_SPEED_INTERCEPT_KMH,
                minSpeedKmh, Math.max(minSpeedKmh, DONOR_SPEED_MAX_KMH));
        double maxSpeed = (stats.totalPowerHp() > 0 ? maxSpeedKmh * KMH_TO_MS : 0.0) / TICKS_PER_SECOND;

        // Stall and rotation are judged on the incoming state, before this tick's changes.
        double priorHoriz = horizontalLength(velocity);
        double priorForwardAirspeed = forwardAirspeed(velocity, yaw, pitch);
        boolean stalled;
        boolean rotationAllowed;
        double effectivePitchInput;
        double effectiveRollInput;
        if (onGround) {
            stalled = false;
            // On the ground the plane never stalls and bank input is ignored. Pitch input only
            // counts once horizontal speed reaches 0.9× stall speed.
            rotationAllowed = priorHoriz >= stallSpeed * TAKEOFF_ROTATION_SPEED_FACTOR;
            effectivePitchInput = rotationAllowed ? pitchInput : 0.0;
            effectiveRollInput = 0;
        } else {
            // Forward airspeed is velocity along the nose, floored at 0. A plane that is already
            // stalled must reach 1.1× stall speed to recover, so it does not flicker in and out of
            // stall at the boundary.
            stalled = priorForwardAirspeed < stallSpeed * (priorStalled ? PLANE_STALL_RECOVERY_SPEED_FACTOR : 1.0);
            rotationAllowed = true;
            effectivePitchInput = pitchInput;
            effectiveRollInput = rollInput;
        }

        double authority = stalled ? STALL_CONTROL_AUTHORITY : 1.0;

        // Full stick gives 40 / 20 = 2 deg/tick, scaled to 30% when stalled. A stall also adds
        // 0.75 deg/tick of positive, nose-down pitch. For example, full stick while stalled gives
        // 0.6 + 0.75 = 1.35.
        double pitchInputDeg = effectivePitchInput * PITCH_RATE_MAX_DEG_S / TICKS_PER_SECOND * authority;
        double pureDeltaPitch = stalled ? pitchInputDeg + STALL_PITCH_DOWN_DEG_S / TICKS_PER_SECOND : pitchInputDeg;

        // Full stick banks 4.5 deg/tick, or 1.35 deg/tick when stalled.
        double bankInputDeg = effectiveRollInput * ROLL_RATE_MAX_DEG_S / TICKS_PER_SECOND * authority;

        double newEffectivePitchStick = effectivePitchInput;
        double newEffectiveRollStick = effectiveRollInput;

        // The step is composed as rotations rather than added to the angles, so at a steep bank a
        // pitch step also changes heading.
        Quaternionf snappedOrientation = orientationQuatZXY(0f, (float) pureDeltaPitch, (float) bankInputDeg)
                .mul(orientationQuatZXY(yaw, pitch, roll));
        // The plain sums are passed as the expected angles, so the decoded Euler set stays next to
        // last tick's values.
        float[] snappedEuler = continuousEuler(snappedOrientation, pitch + (float) pureDeltaPitch, yaw, roll + (float) bankInputDeg);
        float newPitch = snappedEuler[0];
        float newYaw = snappedEuler[1];
        float newTurningRoll = snappedEuler[2];

        newPitch = wrapDegrees(newPitch);

        if (onGround) {
            // On the ground, turning roll eases toward level. Pitch also eases toward level until
            // rotation speed is reached.
            newTurningRoll = roll + (float) ((0.0 - roll) * GROUND_ATTITUDE_RECOVER_PER_TICK);
            if (!rotationAllowed) {
                newPitch = pitch + (float) ((0.0 - pitch) * GROUND_ATTITUDE_RECOVER_PER_TICK);
            }
        }

        // In the air, A/D input adds up to 1.2 deg/tick of roll kept separately from the
        // stick-driven turning roll. On the ground that roll eases to 0, and the same input steers
        // at up to 12 deg/s instead.
        double adRollRateDeg = adRollInput * KEY_ROLL_RATE_DEG_S / TICKS_PER_SECOND;
        float newAdRoll = onGround
                ? (float) (adRoll + (0.0 - adRoll) * GROUND_ATTITUDE_RECOVER_PER_TICK)
                : wrapDegrees((float) (adRoll + adRollRateDeg));
        float newRoll = wrapDegrees(newTurningRoll + newAdRoll);

        // Only turning roll produces a bank turn: 30 deg/s × sin(roll). For example, a 30° bank
        // turns 15 deg/s, which is 0.75 deg/tick.
        double bankYawRateDegS = onGround ? 0.0 : PLANE_MAX_TURN_RATE_DEG_S * Math.sin(Math.toRadians(newTurningRoll));
        double taxiYawRateDegS = onGround ? adRollInput * GROUND_TAXI_YAW_RATE_DEG_S : 0.0;
        newYaw = newYaw + (float) ((bankYawRateDegS + taxiYawRateDegS) / TICKS_PER_SECOND);

        // For example, top speed 2.5 per tick at full throttle gives 0.225 per tick of thrust.
        double thrust = newThrottle * maxSpeed * DONOR_ACCEL_FACTOR;
        double yawRadThrust = Math.toRadians(newYaw);
        // Positive pitch is nose down, so subtracting 10 aims thrust 10° above the nose. Level
        // flight therefore gets some upward thrust, scaled by 0.6.
        double pitchRadThrust = Math.toRadians(newPitch - DONOR_THRUST_PITCH_OFFSET_DEG);
        double horiz = Math.cos(pitchRadThrust);
        double accelX = -Math.sin(yawRadThrust) * horiz * thrust;
        double accelZ = Math.cos(yawRadThrust) * horiz * thrust;
        double accelY = -Math.sin(pitchRadThrust) * thrust * DONOR_VERTICAL_THRUST_FACTOR;
        // Lift cancels gravity in proportion to throttle, and low throttle adds extra sink. Net
        // vertical acceleration is 0 at full throttle and −0.0245 − 0.047 = −0.0715 at zero
        // throttle.
        double gravity = GRAVITY_MS2 / (TICKS_PER_SECOND * TICKS_PER_SECOND);
        double lift = gravity * newThrottle;
        double stallSinkPerTick = DONOR_LOW_THROTTLE_STALL_SINK_PER_TICK2 * (1.0 - newThrottle);
        double accelY2 = -gravity + lift - stallSinkPerTick;
        // Multiplying by 0.96 each tick settles speed at 24× the per-tick thrust. That is far
        // above top speed, so the cap below is what normally limits horizontal speed.
        double vx = (velocity.x + accelX) * DONOR_DRAG_COEF;
        double vz = (velocity.z + accelZ) * DONOR_DRAG_COEF;
        double maxHoriz = maxSpeed * DONOR_TOP_SPEED_FACTOR;
        double horizLen = Math.sqrt(vx * vx + vz * vz);
        // Scaling both axes keeps the direction and trims only the length. When top speed is 0,
        // there is no cap.
        if (maxHoriz > 0 && horizLen > maxHoriz) {
            double s = maxHoriz / horizLen;
            vx *= s;
            vz *= s;
        }
        double speed = Math.sqrt(vx * vx + vz * vz);
        // On the ground below takeoff speed, vertical velocity is held at 0 so the plane neither
        // lifts off nor sinks.
        boolean pinned = onGround && speed < takeoffSpeed;
        double vySum;
        if (pinned) {
            vySum = 0.0;
        } else {
            vySum = (velocity.y + accelY + accelY2) * DONOR_DRAG_COEF;
        }

        Vector3f newVel = new Vector3f((float) vx, (float) vySum, (float) vz);

        // A separate vector, so the caller can change movement without touching velocity.
        Vector3f movement = new Vector3f(newVel);

        // Spin runs linearly from 8 deg/tick to 90 deg/tick at full throttle, so 0.5 throttle
        // gives 49. It is exactly 0 once throttle is effectively 0.
        double rotorSpin = newThrottle > 1e-6
                ? (PLANE_PROP_SPIN_IDLE_DEG_PER_TICK + newThrottle * (PLANE_PROP_SPIN_DEG_PER_TICK_AT_FULL_THROTTLE - PLANE_PROP_SPIN_IDLE_DEG_PER_TICK))
                : 0.0;

        Result result = new Result(
                newVel, newYaw, newPitch, newRoll, stalled, movement, rotorSpin, newEffectivePitchStick, newEffectiveRollStick, newTurningRoll, newAdRoll);
        return new PlaneResult(result, newThrottle);
    }

    /**
     * Collective is a level in [0, 1] around the 0.5 hover point. This path never reports a stall,
     * and it returns roll as turningRoll with an adRoll of 0.
     */
    public static Result integrateHeli(
            Vector3f velocity,
            float yaw,
            float pitch,
            float roll,
            double collective,
            double pitchInput,
            double rollInput,
            double strafeInput,
            double effectivePitchStick,
            double effectiveRollStick,
            VehicleStats stats,
            boolean onGround) {

        collective = clamp(collective, 0, 1);
        pitchInput = clamp(pitchInput, -1, 1);
        rollInput = clamp(rollInput, -1, 1);
        strafeInput = clamp(strafeInput, -1, 1);

        boolean hasPower = stats.totalPowerHp() > 0;

        double newVy;
        if (onGround) {
            newVy = 0;
        } else if (!hasPower || collective <= 0) {
            double gravityPerTickDescend = GRAVITY_MS2 / (TICKS_PER_SECOND * TICKS_PER_SECOND);
            double currentDescent = velocity.y - gravityPerTickDescend;
            newVy = Math.max(-PLANE_TERMINAL_SINK_SPEED_MS / TICKS_PER_SECOND, currentDescent);
        } else {
            // Collective maps to a target climb rate: 1 gives +4 m/s and 0.25 gives −0.5 × 3 =
            // −1.5 m/s. Vertical speed moves toward the target by 4 / 2 / 400 = 0.005 per tick, so
            // full climb takes 40 ticks.
            double collDelta = collective - HELI_COLLECTIVE_HOVER;
            double targetVy = collDelta >= 0
                    ? (collDelta / HELI_COLLECTIVE_HOVER) * HELI_MAX_CLIMB_MS
                    : (collDelta / HELI_COLLECTIVE_HOVER) * HELI_MAX_DESCEND_MS;
            double targetVyPerTick = targetVy / TICKS_PER_SECOND;
            double vStep = HELI_MAX_CLIMB_MS / HELI_SECONDS_TO_MAX_CLIMB / (TICKS_PER_SECOND * TICKS_PER_SECOND);
            if (velocity.y < targetVyPerTick) {
                newVy = Math.min(targetVyPerTick, velocity.y + vStep);
            } else if (velocity.y > targetVyPerTick) {
                newVy = Math.max(targetVyPerTick, velocity.y - vStep);
            } else {
                newVy = velocity.y;
            }
        }


        // Stick input is ignored on the ground, and the zeroed sticks are what gets returned.
        double gatedPitchInput = onGround ? 0.0 : pitchInput;
        double gatedRollInput = onGround ? 0.0 : rollInput;
        double newEffectivePitchStick = gatedPitchInput;
        double newEffectiveRollStick = gatedRollInput;
        double hPitchInput = newEffectivePitchStick * HELI_PITCH_RATE_DEG_S / TICKS_PER_SECOND;
        // Strafe keys add up to 1.2 deg/tick of roll on top of the stick's 1.75 deg/tick.
        double keyRollRateDeg = onGround ? 0.0 : strafeInput * HELI_KEY_ROLL_RATE_DEG_S / TICKS_PER_SECOND;
        double hRollInput = newEffectiveRollStick * HELI_ROLL_RATE_DEG_S / TICKS_PER_SECOND + keyRollRateDeg;
        Quaternionf heliOrientation = orientationQuatZXY(0f, (float) hPitchInput, (float) hRollInput)
                .mul(orientationQuatZXY(yaw, pitch, roll));
        // The angles are decoded directly, without continuousEuler.
        float[] heliEuler = eulerFromOrientationQuat(heliOrientation);
        float newPitch = heliEuler[0];
        float newYaw = heliEuler[1];
        float newRoll = heliEuler[2];
        // On the ground, the quaternion result is discarded. Pitch and roll ease to level, and yaw
        // is kept.
        if (onGround) {
            newRoll = roll + (float) ((0.0 - roll) * GROUND_ATTITUDE_RECOVER_PER_TICK);
            newPitch = pitch + (float) ((0.0 - pitch) * GROUND_ATTITUDE_RECOVER_PER_TICK);
            newYaw = yaw;
        }

        // Tilt sets the target speed. For example, 30° of pitch gives sin 30° × 20 m/s = 10 m/s =
        // 0.5 per tick forward, and roll works the same way sideways. Without power or on the
        // ground both targets are 0, so horizontal speed bleeds off.
        double fwdTarget = hasPower && !onGround ? Math.sin(Math.toRadians(newPitch)) * HELI_MAX_SPEED_MS / TICKS_PER_SECOND : 0.0;
        double sideVel = hasPower && !onGround ? Math.sin(Math.toRadians(newRoll)) * HELI_MAX_SPEED_MS / TICKS_PER_SECOND : 0.0;
        // 20 / 6 / 400 ≈ 0.0083 per tick per tick, so full speed takes 120 ticks.
        double hStep = HELI_MAX_SPEED_MS / HELI_SECONDS_TO_MAX_SPEED / (TICKS_PER_SECOND * TICKS_PER_SECOND);
        double yawRadHeli = Math.toRadians(newYaw);
        // World velocity is projected onto the heading's forward (−sin, cos) and right (cos, sin)
        // axes. Each axis is ramped, then the result is rotated back into world x/z.
        double curF = -Math.sin(yawRadHeli) * velocity.x + Math.cos(yawRadHeli) * velocity.z;
        double curR = Math.cos(yawRadHeli) * velocity.x + Math.sin(yawRadHeli) * velocity.z;
        double newF = rampTo(curF, fwdTarget, hStep);
        double newR = rampTo(curR, sideVel, hStep);
        float vx = (float) (-Math.sin(yawRadHeli) * newF + Math.cos(yawRadHeli) * newR);
        float vz = (float) (Math.cos(yawRadHeli) * newF + Math.sin(yawRadHeli) * newR);

        Vector3f newVel = new Vector3f(vx, (float) newVy, vz);
        Vector3f movement = new Vector3f(newVel);

        // Rotor spin is proportional to collective, from 0 up to 180 deg/tick, and is 0 without
        // power.
        double rotorSpin = hasPower
                ? collective * HELI_ROTOR_SPIN_MAX_DEG_PER_TICK
                : 0.0;

        return new Result(newVel, newYaw, newPitch, newRoll, false, movement, rotorSpin, newEffectivePitchStick, newEffectiveRollStick, newRoll, 0f);
    }

    /**
     * Moves toward the target by at most the step without overshooting. A step of 0 or less leaves
     * the value unchanged.
     */
    private static double rampTo(double current, double target, double step) {
        if (step <= 0) {
            return current;
        }
        if (current < target) {
            return Math.min(target, current + step);
        }
        if (current > target) {
            return Math.max(target, current - step);
        }
        return current;
    }

    /**
     * Java's % keeps the dividend's sign, so both ends are corrected into [-180, 180). For
     * example, 190 becomes −170, −190 becomes 170, and 180 becomes −180.
     */
    private static float wrapDegrees(float deg) {
        float r = deg % 360f;
        if (r >= 180f) {
            r -= 360f;
        }
        if (r < -180f) {
            r += 360f;
        }
        return r;
    }

    private static double horizontalLength(Vector3f v) {
        return Math.sqrt((double) v.x * v.x + (double) v.z * v.z);
    }

    /**
     * Dot product of velocity with the unit nose vector, where positive pitch points the nose
     * down. Backward motion gives 0.
     */
    private static double forwardAirspeed(Vector3f velocity, float yawDeg, float pitchDeg) {
        double yawRad = Math.toRadians(yawDeg);
        double pitchRad = Math.toRadians(pitchDeg);
        double cosPitch = Math.cos(pitchRad);
        double noseX = -Math.sin(yawRad) * cosPitch;
        double noseY = -Math.sin(pitchRad);
        double noseZ = Math.cos(yawRad) * cosPitch;
        double forward = velocity.x * noseX + velocity.y * noseY + velocity.z * noseZ;
        return Math.max(0, forward);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
