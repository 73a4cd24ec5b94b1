package com.braberex.wtmc.part;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure tessellation of a closed band loop.
 *
 * <p>The band is a closed loop of {@link BeltPath.Point}s extruded along X
 * into a strip of the given width and, optionally, thickness. Each loop
 * point carries its outward normal, so the inner face is an offset of the
 * path along those normals.
 *
 * <p>Each quad also carries the arc-length span it covers along the loop.
 *
 * <p>Only null and size are checked on the input loop.
 */
public final class BeltBandGeometry {

    private BeltBandGeometry() {}

    /**
     * One quad of the band loop. Corners {@code p0..p3} are {@code float[3]}
     * x/y/z; {@code arc0}/{@code arc1} bound its span along the loop
     * (cumulative loop length); {@code normal} is the face normal.
     */
    public record Quad(float[] p0, float[] p1, float[] p2,
                       float[] p3, float arc0, float arc1, float[] normal) {}

    /**
     * The tessellated band: the quads plus the total arc length of the loop.
     */
    public record Band(List<Quad> quads, double totalArcLengthM) {}

    /**
     * Extrudes a band loop into quads: the outer face, the inner face, and
     * the two side edges — unless {@code thickness <= 0}, where only the
     * outer face is emitted. The loop is closed (last point connects to the
     * first).
     *
     * @return the band quads with their cumulative arc-length span and total
     *         path length, or {@code null} for a null/&lt;2-point loop.
     */
    public static Band build(List<BeltPath.Point> loop, double centerX,
                             double width, double thickness) {
        // A 2-point loop still gives two segments, a→b and b→a.
        if (loop == null || loop.size() < 2) return null;

        float cx = (float) centerX;
        float halfW = (float) (width / 2.0);
        // Negative thickness clamps to 0, so only the outer face is emitted.
        float th = (float) Math.max(0.0, thickness);

        List<Quad> quads = new ArrayList<>();

        // Cumulative arc length along the loop; all quads of one segment
        // share that segment's span.
        double arc = 0.0;
        int n = loop.size();
        for (int i = 0; i < n; i++) {
            BeltPath.Point a = loop.get(i);
            // The modulo wraps the last point back to the first and closes the loop.
            BeltPath.Point b = loop.get((i + 1) % n);
            // X is constant across the band, so only the Y/Z distance counts toward arc length.
            double segLen = Math.hypot(b.y() - a.y(), b.z() - a.z());
            float arc0 = (float) arc;
            float arc1 = (float) (arc + segLen);
            arc += segLen;

            // Outward normal of the segment, averaged from the endpoint
            // normals.
            float nY = (float) (a.ny() + b.ny());
            float nZ = (float) (a.nz() + b.nz());
            float nLen = (float) Math.hypot(nY, nZ);
            // Opposite endpoint normals sum to zero, so the normal falls back to +Y.
            float[] outNormal = nLen > 1e-6f
                    ? new float[] {0f, nY / nLen, nZ / nLen}
                    : new float[] {0f, 1f, 0f};

            // Outer face quad.
            float[] outerP0 = new float[] {cx - halfW, (float) a.y(), (float) a.z()};
            float[] outerP1 = new float[] {cx + halfW, (float) a.y(), (float) a.z()};
            float[] outerP2 = new float[] {cx + halfW, (float) b.y(), (float) b.z()};
            float[] outerP3 = new float[] {cx - halfW, (float) b.y(), (float) b.z()};
            quads.add(new Quad(outerP1, outerP0, outerP3, outerP2, arc0, arc1, outNormal));

            if (th > 0f) {
                // Inner face: the outer loop offset inward by the thickness,
                // reversed in X.
                float aInY = (float) (a.y() - a.ny() * th);
                float aInZ = (float) (a.z() - a.nz() * th);
                float bInY = (float) (b.y() - b.ny() * th);
                float bInZ = (float) (b.z() - b.nz() * th);
                float[] inNormal = new float[] {-outNormal[0], -outNormal[1], -outNormal[2]};
                // Corner order is mirrored in X relative to the outer face, which flips the
                // winding to match the inward normal.
                quads.add(new Quad(
                        new float[] {cx - halfW, aInY, aInZ},
                        new float[] {cx + halfW, aInY, aInZ},
                        new float[] {cx + halfW, bInY, bInZ},
                        new float[] {cx - halfW, bInY, bInZ},
                        arc0, arc1, inNormal));

                // Side edges at ±X, joining the outer and inner faces.
                quads.add(new Quad(
                        new float[] {cx - halfW, (float) a.y(), (float) a.z()},
                        new float[] {cx - halfW, aInY, aInZ},
                        new float[] {cx - halfW, bInY, bInZ},
                        new float[] {cx - halfW, (float) b.y(), (float) b.z()},
                        arc0, arc1, new float[] {-1f, 0f, 0f}));
                quads.add(new Quad(
                        new float[] {cx + halfW, aInY, aInZ},
                        new float[] {cx + halfW, (float) a.y(), (float) a.z()},
                        new float[] {cx + halfW, (float) b.y(), (float) b.z()},
                        new float[] {cx + halfW, bInY, bInZ},
                        arc0, arc1, new float[] {1f, 0f, 0f}));
            }
        }
        // The total includes the closing segment. Example: a unit square loop gives 4.0.
        return new Band(quads, arc);
    }
}
