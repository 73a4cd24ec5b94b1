/*
 * Steering math for guided missiles, built on JOML Vector3f: proportional navigation, a turn
 * toward a desired heading with a capped rate, and the closing speed that proportional navigation
 * takes as input. Both steering methods limit the change per call to MAX_TURN_RATE_DEG_PER_TICK
 * and return a unit heading. Inputs are only read; every result is a new vector.
 */
package com.braberex.wtmc.combat;

import org.joml.Vector3f;

public final class GuidanceMath {
    public static final double NAVIGATION_CONSTANT = 5.0;
    /** Maximum turn per tick, in degrees. */
    public static final double MAX_TURN_RATE_DEG_PER_TICK = 8.5;

    private GuidanceMath() {}

    /**
     * True proportional navigation.  The commanded turn is proportional
     * to the LOS rotation rate and forward closing speed; turn rate is clamped.
     */
    public static Vector3f proportionalNavigation(
            Vector3f missilePos,
            Vector3f missileVelDir,
            Vector3f prevLosDir,
            Vector3f targetPos,
            double closingSpeedBlocksPerTick) {
        Vector3f missileDir = safeNormalize(missileVelDir);
        if (missileDir == null) {
            return new Vector3f(0f, 0f, 1f);
        }
        // The line of sight is recomputed from current positions and compared with the caller's
        // previous line-of-sight direction to get its rotation.
        Vector3f los = new Vector3f(targetPos).sub(missilePos);
        Vector3f losDir = safeNormalize(los);
        if (losDir == null) {
            return missileDir;
        }
        Vector3f prevLos = safeNormalize(prevLosDir);
        if (prevLos == null) {
            // With no usable previous line of sight the cross product below is zero, so the
            // missile holds its current heading.
            prevLos = losDir;
        }

        // The cross product of two unit vectors has length sin(angle), which is close to the
        // line-of-sight rotation in radians for the small per-tick changes this handles.
        Vector3f rotationAxis = new Vector3f(prevLos).cross(losDir);
        float losRateMagnitude = rotationAxis.length();
        if (losRateMagnitude < 1.0e-9f) {
            return missileDir;
        }
        rotationAxis.normalize();

        // For example, N = 5, a closing speed of 2 and a line-of-sight change of 0.01 rad command
        // 0.1 rad (about 5.7°), under the 8.5° (0.148 rad) cap; a negative closing speed counts as
        // 0, so the heading does not change.
        double commandedAngleRad = NAVIGATION_CONSTANT
                * Math.max(0.0, closingSpeedBlocksPerTick)
                * losRateMagnitude;
        double maxAngleRad = Math.toRadians(MAX_TURN_RATE_DEG_PER_TICK);
        double clampedAngleRad = Math.min(commandedAngleRad, maxAngleRad);
        return rotateAroundAxis(missileDir, rotationAxis, (float) clampedAngleRad);
    }

    /**
     * Rotate {@code currentDir} toward {@code desiredDir}, but cap the angular
     * change per tick by {@link #MAX_TURN_RATE_DEG_PER_TICK}.
     */
    public static Vector3f turnToward(Vector3f currentDir, Vector3f desiredDir) {
        if (currentDir.lengthSquared() < 1.0e-12f) {
            return new Vector3f(desiredDir).normalize();
        }
        if (desiredDir.lengthSquared() < 1.0e-12f) {
            return new Vector3f(currentDir).normalize();
        }

        Vector3f cur = new Vector3f(currentDir).normalize();
        Vector3f want = new Vector3f(desiredDir).normalize();
        float angle = cur.angle(want);
        float maxAngle = (float) Math.toRadians(MAX_TURN_RATE_DEG_PER_TICK);
        // Within the cap it snaps straight to the desired heading, and a non-finite angle also
        // returns the desired heading.
        if (angle <= maxAngle || !Float.isFinite(angle)) {
            return want;
        }

        Vector3f axis = new Vector3f(cur).cross(want);
        // Exactly opposite directions have a zero cross product and no defined turn axis, so the
        // desired heading is returned in one step, bypassing the cap.
        if (axis.lengthSquared() < 1.0e-12f) {
            return want;
        }
        axis.normalize();
        return cur.rotateAxis(maxAngle, axis.x, axis.y, axis.z).normalize();
    }

    /**
     * Estimate closing speed (positive = approaching) between missile and target.
     */
    public static double closingSpeed(Vector3f missilePos, Vector3f missileVel,
                                       Vector3f targetPos, Vector3f targetVel) {
        Vector3f los = new Vector3f(targetPos).sub(missilePos);
        Vector3f losDir = safeNormalize(los);
        if (losDir == null) return 0.0;
        Vector3f relativeVel = new Vector3f(missileVel).sub(targetVel);
        // Positive when the missile's velocity relative to the target points along the line of
        // sight, that is, when the gap is shrinking; coincident positions return 0.
        return relativeVel.dot(losDir);
    }

    /**
     * Rodrigues' rotation formula, which expects a unit axis; the final normalize removes float
     * drift.
     */
    private static Vector3f rotateAroundAxis(Vector3f v, Vector3f axis, float angleRad) {
        float cos = (float) Math.cos(angleRad);
        float sin = (float) Math.sin(angleRad);
        Vector3f term1 = new Vector3f(v).mul(cos);
        Vector3f term2 = new Vector3f(axis).cross(v).mul(sin);
        Vector3f term3 = new Vector3f(axis).mul(axis.dot(v) * (1f - cos));
        return term1.add(term2).add(term3).normalize();
    }

    private static Vector3f safeNormalize(Vector3f v) {
        float lenSq = v.lengthSquared();
        if (lenSq < 1.0e-12f) return null;
        return new Vector3f(v).normalize();
    }
}
