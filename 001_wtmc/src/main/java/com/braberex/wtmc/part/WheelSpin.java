package com.braberex.wtmc.part;

/**
 * Wheel spin from track travel: the rolling angle of a wheel is the distance its side of the
 * vehicle has travelled over the wheel's radius. +X is the left side in this code.
 */
public final class WheelSpin {

    /** Wheels within this distance of the centre line use the average of both sides. */
    static final double SIDE_DEAD_ZONE = 0.05;

    private WheelSpin() {}

    /** Wheel radius: half the box's Y extent, floored at minRadius; no box gives minRadius. */
    public static float radiusFromAabb(ObjMesh.Aabb aabb, float minRadius) {
        return aabb == null ? minRadius : aabb.radiusY(minRadius);
    }

    /** Track distance of the side the wheel is on: left for +X, right for -X, their mean near the centre. */
    public static double travelDistanceFor(double x, double distL, double distR) {
        if (x > SIDE_DEAD_ZONE) return distL;
        if (x < -SIDE_DEAD_ZONE) return distR;
        return (distL + distR) / 2.0;
    }

    /** Rolling angle in radians: sign * distance / radius. */
    public static float spinAngleRad(double dist, float radius, float sign) {
        return sign * (float) (dist / radius);
    }
}
