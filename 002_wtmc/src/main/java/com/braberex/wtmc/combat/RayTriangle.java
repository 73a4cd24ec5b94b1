package com.braberex.wtmc.combat;

import java.util.List;

import org.joml.Vector3f;

/**
 * Möller-Trumbore ray-triangle intersection for a line segment, plus helpers
 * that return the closest hit over a polygon or a list of triangles.
 */
public final class RayTriangle {

    /** Epsilon for the determinant test — guards parallel-ray divide-by-zero. */
    private static final double EPS = 1.0e-8;

    private RayTriangle() {}

    /** Result of a successful intersection. */
    public record Hit(double distance, Vector3f normal, String groupName) {}

    /**
     * Möller-Trumbore intersection of the segment {@code from → to} with
     * the triangle: distance from {@code from} to the hit along the
     * segment, or {@code null} on miss.
     *
     * <p>Both winding orders are accepted.
     */
    public static Hit raycastTriangle(
        Vector3f v0, Vector3f v1, Vector3f v2,
        Vector3f from, Vector3f to,
        String groupName
    ) {
        Vector3f dir = new Vector3f(to).sub(from);
        double segLen = dir.length();
        // A zero-length segment has no direction to test along.
        if (segLen < EPS) return null;

        Vector3f edge1 = new Vector3f(v1).sub(v0);
        Vector3f edge2 = new Vector3f(v2).sub(v0);
        Vector3f pvec = new Vector3f(dir).cross(edge2);
        double det = edge1.dot(pvec);
        if (det > -EPS && det < EPS) return null; // ray parallel to face

        double invDet = 1.0 / det;
        Vector3f tvec = new Vector3f(from).sub(v0);
        double u = tvec.dot(pvec) * invDet;
        // u and v are barycentric weights. The EPS slack admits hits exactly on an edge, so a ray
        // along the seam of two fan triangles is not lost between them.
        if (u < -EPS || u > 1.0 + EPS) return null;

        Vector3f qvec = new Vector3f(tvec).cross(edge1);
        double v = dir.dot(qvec) * invDet;
        if (v < -EPS || u + v > 1.0 + EPS) return null;

        double t = edge2.dot(qvec) * invDet;
        if (t < -EPS || t > 1.0 + EPS) return null; // outside segment

        double distance = t * segLen;
        // The EPS slack above lets t be slightly negative, and those hits just behind the start
        // are rejected here.
        if (distance < 0.0) return null;

        // The cross product depends on winding order; the flip below makes the result the same for
        // either winding.
        Vector3f normal = new Vector3f(edge1).cross(edge2).normalize();
        // Flip the normal toward the incoming ray so the caller can use
        // normal.dot(dir) < 0 as a "struck front face" sanity check.
        if (normal.dot(dir) > 0) normal.negate();
        return new Hit(distance, normal, groupName);
    }

    /**
     * Fan-triangulate one polygon and return the closest intersection with
     * the segment, or {@code null} if none of its triangles is hit. Polygons
     * with fewer than three vertices never hit.
     */
    public static Hit raycastFace(
        java.util.List<Vector3f> polygonVerts,
        String groupName,
        Vector3f from, Vector3f to
    ) {
        if (polygonVerts.size() < 3) return null;
        Hit best = null;
        Vector3f v0 = polygonVerts.get(0);
        // The fan is built from vertex 0 as triangles (0, i, i+1), so an n-gon yields n-2
        // triangles. This covers the polygon exactly only when it is convex.
        for (int i = 1; i < polygonVerts.size() - 1; i++) {
            Hit h = raycastTriangle(
                v0,
                polygonVerts.get(i),
                polygonVerts.get(i + 1),
                from, to, groupName
            );
            // Strict less-than keeps the earlier triangle when two hits tie, as on a shared fan
            // edge.
            if (h != null && (best == null || h.distance() < best.distance())) {
                best = h;
            }
        }
        return best;
    }

    /**
     * Find the closest hit among a list of pre-triangulated faces, or
     * {@code null} if none is hit.
     */
    public static Hit raycastTriangles(
        java.util.List<ArmorTriangle> triangles,
        Vector3f from, Vector3f to
    ) {
        // An empty list returns null.
        Hit best = null;
        for (ArmorTriangle tri : triangles) {
            Hit h = raycastTriangle(tri.a(), tri.b(), tri.c(), from, to, tri.groupName());
            if (h != null && (best == null || h.distance() < best.distance())) {
                best = h;
            }
        }
        return best;
    }

    /** Pre-triangulated armor face with the mesh-group name attached. */
    public record ArmorTriangle(Vector3f a, Vector3f b, Vector3f c, String groupName) {}
}
