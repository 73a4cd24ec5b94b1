package com.braberex.wtmc.combat;

import com.braberex.wtmc.vehicle.VehicleHitboxes;

import org.joml.Vector3f;

/**
 * Ray-segment vs oriented-bounding-box test. Given an OBB (one part's
 * center, half-extent and rotation axes) and a segment, returns the
 * distance to the first intersection and the surface normal there, or
 * {@code null} if the segment misses the box.
 *
 * <p>The segment is projected onto each of the box's local axes and
 * clipped against the [-halfExtent, halfExtent] slab along each axis; the
 * max of entry-times and min of exit-times are kept, and if entry > exit
 * it is a miss. Comparing to [0, 1] gates the hit against the segment.
 *
 * <p>The returned normal is the outward face normal on the side that
 * was hit: ±axisX, ±axisY or ±axisZ of the box. When the segment starts
 * INSIDE the box (entry time &lt; 0), the exit point is used and the
 * normal is the reversed segment direction.
 */
public final class RayObb {

    /**
     * Below this magnitude a direction component counts as parallel to the slab, so the slab step
     * never divides by a near-zero value.
     */
    private static final double EPS = 1.0e-7;

    private RayObb() {}

    public record Hit(double distance, Vector3f normal) {}

    public static Hit raycast(VehicleHitboxes.PartObb obb, Vector3f from, Vector3f to) {
        Vector3f dir = new Vector3f(to).sub(from);
        // Dotting with each box axis gives coordinates in the box's local frame. This holds only
        // when axisX, axisY and axisZ are unit length and mutually perpendicular.
        double dirX = dir.dot(obb.axisX());
        double dirY = dir.dot(obb.axisY());
        double dirZ = dir.dot(obb.axisZ());

        Vector3f rel = new Vector3f(from).sub(obb.center());
        double startX = rel.dot(obb.axisX());
        double startY = rel.dot(obb.axisY());
        double startZ = rel.dot(obb.axisZ());

        // Entry/exit parameters along the segment, plus the axis (0=X,1=Y,2=Z)
        // and sign of the face entered through, used to build the normal.
        double tEnter = 0.0;
        double tExit  = 1.0;
        int    enterAxis = -1;
        double enterSign = 1.0;

        // Each slab narrows the [tEnter, tExit] interval carried over from the previous one. A
        // null result means the segment runs parallel to that slab and outside it.
        Slab s = intersectSlab(AXIS_X, startX, dirX, obb.halfExtent().x, tEnter, tExit, enterAxis, enterSign);
        if (s == null) return null;
        tEnter = s.tEnter;
        tExit  = s.tExit;
        enterAxis = s.enterAxis;
        enterSign = s.enterSign;

        s = intersectSlab(AXIS_Y, startY, dirY, obb.halfExtent().y, tEnter, tExit, enterAxis, enterSign);
        if (s == null) return null;
        tEnter = s.tEnter;
        tExit  = s.tExit;
        enterAxis = s.enterAxis;
        enterSign = s.enterSign;

        s = intersectSlab(AXIS_Z, startZ, dirZ, obb.halfExtent().z, tEnter, tExit, enterAxis, enterSign);
        if (s == null) return null;
        tEnter = s.tEnter;
        tExit  = s.tExit;
        enterAxis = s.enterAxis;
        enterSign = s.enterSign;

        // An empty interval means the three slab ranges never overlap, so the box is missed.
        if (tExit < tEnter) return null;
        // Reject boxes entered only after the segment ends (tEnter > 1)
        // or exited before it starts (tExit < 0).
        if (tEnter > 1.0) return null;
        if (tExit  < 0.0) return null;

        boolean inside = tEnter < 0.0;
        double tHit = inside ? tExit : tEnter;
        double segmentLen = dir.length();
        // tHit is a fraction of the segment. For example, 0.25 on an 8-unit segment gives a
        // distance of 2.
        double distance = tHit * segmentLen;

        Vector3f normal;
        // enterAxis stays -1 when no slab raised tEnter above 0, meaning the start lies within
        // every slab and there is no entry face to report.
        if (inside || enterAxis < 0) {
            // Segment started inside the box — return a back-facing
            // approximation; caller can still apply damage.
            normal = new Vector3f(dir).normalize().negate();
        } else {
            Vector3f axis = switch (enterAxis) {
                case AXIS_X -> obb.axisX();
                case AXIS_Y -> obb.axisY();
                default -> obb.axisZ();
            };
            // Outward normal lives on the side of the axis the ray
            // entered FROM. enterSign +1 means hit through the +axis
            // face (normal = +axis); -1 means the -axis face.
            normal = new Vector3f(axis).mul((float) enterSign);
        }
        return new Hit(distance, normal);
    }

    private static final int AXIS_X = 0, AXIS_Y = 1, AXIS_Z = 2;

    private static final class Slab {
        final double tEnter, tExit;
        final int    enterAxis;
        final double enterSign;
        Slab(double tEnter, double tExit, int enterAxis, double enterSign) {
            this.tEnter = tEnter; this.tExit = tExit;
            this.enterAxis = enterAxis; this.enterSign = enterSign;
        }
    }

    /**
     * Returns a new slab record with the intersected tEnter / tExit and
     * which face the ray enters through, or {@code null} if the ray is
     * parallel to the slab and outside it (immediate miss).
     */
    private static Slab intersectSlab(int axisIdx, double start, double dirComp, double halfExt,
                                      double tEnter, double tExit, int enterAxis, double enterSign) {
        if (Math.abs(dirComp) > EPS) {
            double invD = 1.0 / dirComp;
            // Plane crossings for the negative and positive faces on this axis.
            double tNearPlane = (-halfExt - start) * invD;
            // Worked example: start -3, halfExt 1 and dirComp 4 give tNearPlane 0.5 and tFarPlane
            // 1.0, so the segment enters through the -axis face at t = 0.5.
            double tFarPlane  = ( halfExt - start) * invD;
            // The face the ray enters through is the one crossed first.
            // Sign of the OUTWARD normal is -1 for the -axis face
            // (tNearPlane), +1 for the +axis face (tFarPlane).
            double tLow, tHigh, signLow;
            if (tNearPlane <= tFarPlane) {
                tLow = tNearPlane; tHigh = tFarPlane;
                signLow = -1.0;
            } else {
                tLow = tFarPlane; tHigh = tNearPlane;
                signLow = +1.0;
            }
            // Only a later entry replaces the recorded face. The face kept is therefore that of
            // the last slab entered, which is where the segment actually meets the box.
            if (tLow > tEnter) {
                tEnter = tLow;
                enterAxis = axisIdx;
                enterSign = signLow;
            }
            tExit = Math.min(tExit, tHigh);
        } else {
            // Ray is parallel to this slab — it's either entirely
            // inside the slab (start within ±halfExt → keep prior
            // bounds) or entirely outside (miss).
            if (Math.abs(start) > halfExt + 1e-6) return null;
        }
        return new Slab(tEnter, tExit, enterAxis, enterSign);
    }
}
