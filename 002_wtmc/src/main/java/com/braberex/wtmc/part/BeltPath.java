package com.braberex.wtmc.part;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure belt-path solver: given 2D wheel circles in the Y/Z plane, emit one
 * closed band — circular arcs where the band wraps a wheel, straight
 * external-tangent lines where it runs between wheels.
 *
 * <p>Returns a list of {@link Point}s in path order, closed (last connects
 * to first).
 *
 * <p>Only {@code java.lang.Math} is used.
 */
public final class BeltPath {

    /** 2D point in the Y/Z plane, with the outward normal at it. */
    public record Point(double y, double z, double ny, double nz) {}

    /** A wheel centre + radius in the Y/Z plane. */
    public record Circle(double y, double z, double r) {}

    /**
     * A zero-length arc still gets one segment, which emits two coincident points that
     * dedupeConsecutive later removes.
     */
    private static final int MIN_ARC_SEGMENTS = 1;
    /** Centre distances within this are treated as coincident. */
    private static final double COINCIDENT_EPS = 1e-6;
    /** Target chord length (m) for arc densification. */
    public static final double ARC_CHORD_LENGTH_M = 0.15;

    private BeltPath() {}

    /**
     * Build the band loop for the given wheels.
     */
    public static List<Point> compute(List<Circle> wheels) {
        if (wheels == null || wheels.isEmpty()) {
            return List.of();
        }
        // Single/degenerate: whole circle on the first wheel.
        if (wheels.size() == 1 || allCoincident(wheels)) {
            // Only the first wheel's radius is used; coincident wheels with larger radii are
            // ignored.
            return fullCircleFallback(wheels.get(0));
        }

        // Convex hull of the wheels via gift-wrapping; wheels strictly
        // inside the hull are not wrapped.
        List<Integer> hull = giftWrapHull(wheels);
        if (hull.size() < 2) {
            // Degenerate hull — full circle on the single hull wheel.
            return fullCircleFallback(wheels.get(hull.isEmpty() ? 0 : hull.get(0)));
        }

        // For each hull segment, the external tangent points in hull walk
        // order: tangents[i] = [point on wheel i, point on wheel i+1].
        int n = hull.size();
        double[][][] tangents = new double[n][][];
        for (int i = 0; i < n; i++) {
            Circle a = wheels.get(hull.get(i));
            Circle b = wheels.get(hull.get((i + 1) % n));
            // Includes the closing hull edge from the last hull wheel back to the first.
            tangents[i] = externalTangentPoints(a, b);
        }

        List<Point> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Circle circle = wheels.get(hull.get(i));
            // Arc about `circle` from the incoming tangent's rim point to the
            // outgoing tangent's rim point.
            double[] incoming = tangents[(i - 1 + n) % n][1]; // end of previous tangent, on `circle`
            double[] outgoing = tangents[i][0];               // start of next tangent, on `circle`
            appendArc(result, circle, incoming, outgoing);
            // Outgoing tangent segment: straight to the next wheel's rim point.
            double[] segmentEnd = tangents[i][1];
            Circle next = wheels.get(hull.get((i + 1) % n));
            // This point equals the first point of the next wheel's arc; dedupeConsecutive keeps
            // this one and drops the repeat.
            result.add(new Point(segmentEnd[0], segmentEnd[1],
                    outwardNormal(next, segmentEnd)[0],
                    outwardNormal(next, segmentEnd)[1]));
        }

        return dedupeConsecutive(result);
    }

    // ---- Degenerate handling --------------------------------------

    private static boolean allCoincident(List<Circle> wheels) {
        Circle first = wheels.get(0);
        for (Circle c : wheels) {
            if (dist(first.y(), first.z(), c.y(), c.z()) > COINCIDENT_EPS) {
                return false;
            }
        }
        return true;
    }

    /** One full closed circle, discretised to at least 3 segments. */
    private static List<Point> fullCircleFallback(Circle c) {
        List<Point> result = new ArrayList<>();
        // Example: r = 0.5 gives circumference ≈ 3.14, so ceil(20.9) = 21 segments. A tiny wheel
        // still gets 3. The first point is not repeated at the end.
        int segments = Math.max(arcSegmentCount(2 * Math.PI * c.r()), 3);
        for (int i = 0; i < segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double y = c.y() + c.r() * cos;
            double z = c.z() + c.r() * sin;
            result.add(new Point(y, z, cos, sin));
        }
        return result;
    }

    // ---- Convex hull ----------------------------------------------

    /**
     * Gift-wrapping over the wheel circles: start at the wheel with the
     * lowest rim, then each step take the wheel whose external tangent
     * needs the smallest turn from the current direction. Stops when it
     * returns to the start.
     */
    private static List<Integer> giftWrapHull(List<Circle> wheels) {
        int n = wheels.size();
        // Lowest rim (min z - r, ties broken by min y) — a guaranteed hull
        // vertex.
        int start = 0;
        double bestLow = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Circle c = wheels.get(i);
            double low = c.z() - c.r();
            // The 1e-12 tolerance treats near-equal rims as a tie, and the tie goes to the smaller
            // y.
            if (low < bestLow - 1e-12
                    || (Math.abs(low - bestLow) <= 1e-12 && start != i
                        && wheels.get(i).y() < wheels.get(start).y())) {
                bestLow = low;
                start = i;
            }
        }

        List<Integer> hull = new ArrayList<>();
        hull.add(start);
        double refDy = 0.0;
        // The walk starts heading -Z from the lowest rim; turnAngle measures counter-clockwise in
        // atan2(z, y) terms.
        double refDz = -1.0;   // initial reference direction
        int current = start;
        int guard = 0;
        do {
            // This caps the walk at n + 3 steps, so a walk that never returns to start still ends.
            if (guard++ > n + 2) break; // safety against a bad input
            int next = -1;
            double bestAngle = Double.MAX_VALUE;
            double[] bestDir = null;
            for (int candidate = 0; candidate < n; candidate++) {
                if (candidate == current) continue;
                double[] tangentDir = externalTangentDirection(wheels.get(current), wheels.get(candidate));
                if (tangentDir == null) continue;
                double angle = turnAngle(refDy, refDz, tangentDir[0], tangentDir[1]);
                // Near ties within 1e-9 keep the earlier candidate index.
                if (angle < bestAngle - 1e-9) {
                    bestAngle = angle;
                    next = candidate;
                    bestDir = tangentDir;
                }
            }
            // The hull closes by reaching start again; start is never appended twice.
            if (next < 0 || next == start) break;
            hull.add(next);
            refDy = bestDir[0];
            refDz = bestDir[1];
            current = next;
        } while (true);

        return hull;
    }

    /** Turn angle from direction (fromY,fromZ) to (toY,toZ), in [0, 2PI). */
    private static double turnAngle(double fromY, double fromZ, double toY, double toZ) {
        double fromAngle = Math.atan2(fromZ, fromY);
        double toAngle = Math.atan2(toZ, toY);
        double delta = toAngle - fromAngle;
        while (delta < 0) delta += 2 * Math.PI;
        while (delta >= 2 * Math.PI) delta -= 2 * Math.PI;
        return delta;
    }

    // ---- External tangent geometry --------------------------------

    /**
     * Unit direction of the external tangent line from {@code a} to
     * {@code b}. Returns null for coincident centres (no external tangent).
     */
    private static double[] externalTangentDirection(Circle a, Circle b) {
        double dy = b.y() - a.y();
        double dz = b.z() - a.z();
        double d = Math.hypot(dy, dz);
        if (d < COINCIDENT_EPS) {
            return null;
        }
        // Unit direction from a → b.
        double uy = dy / d;
        double uz = dz / d;
        // Angle between the centre line and the external tangent line.
        double sinAlpha = clamp((a.r() - b.r()) / d, -1, 1);
        double alpha = Math.asin(sinAlpha);
        // Rotate the centre-line direction by alpha.
        double cosA = Math.cos(alpha);
        double sinA = Math.sin(alpha);
        // Rotates (uy, uz) counter-clockwise by alpha in the Y/Z plane.
        double tdy = uy * cosA - uz * sinA;
        double tdz = uy * sinA + uz * cosA;
        return new double[] {tdy, tdz};
    }

    /**
     * The two external-tangent points between circles {@code a} and
     * {@code b}: index 0 on {@code a}, index 1 on {@code b}, each offset from
     * its centre along the tangent's perpendicular. For coincident centres,
     * returns the points at {@code +r} along Y on each.
     */
    private static double[][] externalTangentPoints(Circle a, Circle b) {
        double[] dir = externalTangentDirection(a, b);
        if (dir == null) {
            return new double[][] {
                    { a.y() + a.r(), a.z() },
                    { b.y() + b.r(), b.z() }
            };
        }
        // For a tangent direction (tdy,tdz) the perpendicular is (tdz,-tdy).
        double perpY = dir[1];
        double perpZ = -dir[0];
        double[] pointOnA = { a.y() + perpY * a.r(), a.z() + perpZ * a.r() };
        double[] pointOnB = { b.y() + perpY * b.r(), b.z() + perpZ * b.r() };
        return new double[][] { pointOnA, pointOnB };
    }

    /**
     * Append an arc about {@code circle} from {@code from} to {@code to}
     * (both rim points), sweeping counter-clockwise in small angular
     * segments. Both endpoints are included.
     */
    private static void appendArc(List<Point> out, Circle circle, double[] from, double[] to) {
        double fromAngle = Math.atan2(from[1] - circle.z(), from[0] - circle.y());
        double toAngle = Math.atan2(to[1] - circle.z(), to[0] - circle.y());
        double sweep = toAngle - fromAngle;
        // Counter-clockwise sweep in [0, 2PI].
        while (sweep < 0) sweep += 2 * Math.PI;
        while (sweep > 2 * Math.PI) sweep -= 2 * Math.PI;
        double arcLength = circle.r() * sweep;
        int segments = arcSegmentCount(arcLength);
        for (int i = 0; i <= segments; i++) {
            // t runs 0..1 inclusive, so segments + 1 points are emitted and both endpoints land
            // exactly.
            double t = (double) i / segments;
            double angle = fromAngle + sweep * t;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double y = circle.y() + circle.r() * cos;
            double z = circle.z() + circle.r() * sin;
            out.add(new Point(y, z, cos, sin));
        }
    }

    /**
     * Segment count for an arc of {@code arcLength} m: enough segments that
     * none exceeds {@link #ARC_CHORD_LENGTH_M}, minimum
     * {@link #MIN_ARC_SEGMENTS}.
     */
    private static int arcSegmentCount(double arcLength) {
        // Example: a 0.4 m arc gives ceil(2.67) = 3 segments of about 0.133 m each.
        return Math.max(MIN_ARC_SEGMENTS, (int) Math.ceil(arcLength / ARC_CHORD_LENGTH_M));
    }

    private static double[] outwardNormal(Circle circle, double[] point) {
        double dy = point[0] - circle.y();
        double dz = point[1] - circle.z();
        double len = Math.hypot(dy, dz);
        // A point at the centre has no direction, so it falls back to +Y.
        if (len < 1e-12) {
            return new double[] { 1.0, 0.0 };
        }
        return new double[] { dy / len, dz / len };
    }

    private static double dist(double y1, double z1, double y2, double z2) {
        return Math.hypot(y2 - y1, z2 - z1);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Drop consecutive duplicate points, and a trailing point that matches
     * the first.
     */
    private static List<Point> dedupeConsecutive(List<Point> points) {
        if (points.size() < 2) {
            return points;
        }
        List<Point> out = new ArrayList<>(points.size());
        Point prev = null;
        for (Point p : points) {
            // Compares against the last kept point with an absolute 1e-9 tolerance; normals are
            // ignored.
            if (prev != null
                    && Math.abs(p.y() - prev.y()) < 1e-9
                    && Math.abs(p.z() - prev.z()) < 1e-9) {
                continue;
            }
            out.add(p);
            prev = p;
        }
        // Strip a trailing point that matches the first (the loop closes
        // implicitly).
        if (out.size() > 1) {
            Point f = out.get(0);
            Point l = out.get(out.size() - 1);
            if (Math.abs(f.y() - l.y()) < 1e-9 && Math.abs(f.z() - l.z()) < 1e-9) {
                out.remove(out.size() - 1);
            }
        }
        return out;
    }
}
