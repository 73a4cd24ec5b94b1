package com.braberex.wtmc.combat;

import org.joml.Vector3f;

/**
 * Pure math for seeker guidance: proportional navigation. No game/world
 * dependencies.
 */
public final class GuidanceMath {
    /** Proportional-navigation gain N. */
    public static final double NAVIGATION_CONSTANT = 5.0;
    /** Max heading turn rate in degrees per tick — the steering budget. */
    public static final double MAX_TURN_RATE_DEG_PER_TICK = 8.5;

    private GuidanceMath() {}

    /**
     * One proportional-navigation update: turns {@code missileVelDir} toward the
     * line of sight, at commanded rate {@code N * Vc * lambdaDot(t)}, clamped to the
     * steering budget. Returns a unit vector along the updated velocity direction.
     */
    public static Vector3f proportionalNavigation(
            Vector3f missilePos,
            Vector3f missileVelDir,
            Vector3f prevLosDir,
            Vector3f targetPos,
            double closingSpeedBlocksPerTick) {
        // A zero velocity has no heading to turn, so +Z is returned as a fixed fallback.
        Vector3f missileDir = safeNormalize(missileVelDir);
        if (missileDir == null) {
            return new Vector3f(0.0f, 0.0f, 1.0f);
        }
        Vector3f los = new Vector3f(targetPos).sub(missilePos);
        Vector3f losDir = safeNormalize(los);
        if (losDir == null) {
            return missileDir; // on the target: hold heading
        }
        Vector3f prevLos = safeNormalize(prevLosDir);
        if (prevLos == null) {
            prevLos = losDir; // first update: no rotation yet
        }
        // Instantaneous LOS rotation (difference approximation of LOSdot, in rad/tick).
        Vector3f rotationAxis = new Vector3f(prevLos).cross(losDir);
        // |prevLos × los| is the sine of the angle swept since the last update, close to the angle
        // itself for small steps.
        float losRateMagnitude = rotationAxis.length();
        if (losRateMagnitude < 1e-9f) {
            return missileDir; // LOS steady: zero lateral accel, coast straight
        }
        rotationAxis.normalize();
        // Example: closing at 2 blocks/tick with a 0.01 rad/tick LOS rate commands 5 × 2 × 0.01 =
        // 0.1 rad, under the 8.5° (0.148 rad) cap. A receding target clamps to 0, which leaves the
        // heading unchanged.
        double commandedAngleRad = NAVIGATION_CONSTANT
                * Math.max(0.0, closingSpeedBlocksPerTick)
                * losRateMagnitude; // rad/tick
        double maxAngleRad = Math.toRadians(MAX_TURN_RATE_DEG_PER_TICK);
        double clampedAngleRad = Math.min(commandedAngleRad, maxAngleRad);
        // Rotating about prevLos × los turns the missile in the same sense the line of sight
        // rotated.
        return rotateAroundAxis(missileDir, rotationAxis, (float) clampedAngleRad);
    }

    /** Closing speed (blocks/tick): positive while the gap is shrinking. */
    public static double closingSpeed(
            Vector3f missilePos,
            Vector3f missileVel,
            Vector3f targetPos,
            Vector3f targetVel) {
        Vector3f los = new Vector3f(targetPos).sub(missilePos);
        Vector3f losDir = safeNormalize(los);
        if (losDir == null) {
            return 0.0; // co-located: no meaningful closing geometry
        }
        Vector3f relativeVel = new Vector3f(missileVel).sub(targetVel);
        // Example: a missile at 3 blocks/tick along the LOS with the target receding 1 along it
        // gives 2.
        return relativeVel.dot(losDir);
    }

    private static Vector3f rotateAroundAxis(Vector3f v, Vector3f axis, float angleRad) {
        float cos = (float) Math.cos(angleRad);
        float sin = (float) Math.sin(angleRad);
        // Rodrigues: v·cos + (k x v)·sin + k(k·v)(1-cos)
        Vector3f term1 = new Vector3f(v).mul(cos);
        Vector3f term2 = new Vector3f(axis).cross(v).mul(sin);
        Vector3f term3 = new Vector3f(axis).mul(axis.dot(v) * (1.0f - cos));
        // Renormalising absorbs float drift so the result stays a unit vector.
        return term1.add(term2).add(term3).normalize();
    }

    private static Vector3f safeNormalize(Vector3f v) {
        float lenSq = v.lengthSquared();
        if (lenSq < 1e-12f) {
            return null;
        }
        return new Vector3f(v).normalize();
    }
}
