/*
 * Exercises the track geometry chain. BeltPath.compute wraps wheel circles in a closed loop of
 * points with unit normals, and BeltBandGeometry.build extrudes such a loop into quads with arc
 * lengths. SingleObjTrackGroups finds wheel groups in a parsed OBJ by name, turns their boxes into
 * circles and builds the band. WheelSuspension gives a wheel's target offset and eases toward it.
 * The helpers measure a loop and check its straight runs for tangency, and trackMesh builds a
 * small OBJ in memory so the mesh tests need no files.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** U1's track and belt rules: the belt loop around wheels, its band of quads, single-OBJ track wheels, suspension. */
class TrackGeometryTest {

    /**
     * Sums the segment lengths in the y–z plane. The modulo index adds the closing segment from
     * the last point back to the first; an empty loop sums to 0.
     */
    private static double length(List<BeltPath.Point> loop) {
        double sum = 0;
        for (int i = 0; i < loop.size(); i++) {
            BeltPath.Point a = loop.get(i);
            BeltPath.Point b = loop.get((i + 1) % loop.size());
            sum += Math.hypot(b.y() - a.y(), b.z() - a.z());
        }
        return sum;
    }

    /** Each straight run of the loop touches its wheels: it is square to the normals at both of its ends. */
    private static void assertStraightRunsAreTangent(List<BeltPath.Point> loop) {
        for (int i = 0; i < loop.size(); i++) {
            BeltPath.Point a = loop.get(i);
            BeltPath.Point b = loop.get((i + 1) % loop.size());
            double dy = b.y() - a.y();
            double dz = b.z() - a.z();
            // Only segments longer than one arc chord are checked, so the short chords that
            // approximate arcs are skipped and only the straight runs must be square to both end
            // normals.
            if (Math.hypot(dy, dz) > BeltPath.ARC_CHORD_LENGTH_M + 1e-6) {
                assertEquals(0, dy * a.ny() + dz * a.nz(), 1e-6, "at " + a);
                assertEquals(0, dy * b.ny() + dz * b.nz(), 1e-6, "at " + b);
            }
        }
    }

    @Test
    void beltLoopWrapsTheHullOfTheWheelsWithArcsAndTangents() {
        // No wheels give an empty loop.
        assertEquals(List.of(), BeltPath.compute(List.of()));
        List<BeltPath.Point> two = BeltPath.compute(List.of(new BeltPath.Circle(0, 0, 0.5), new BeltPath.Circle(0, 2, 0.5)));
        // Two wheels of radius 0.5 set 2 apart: two straight runs of 2 plus a whole circle of
        // 2π·0.5 ≈ 3.14, about 7.14 in all. The 0.05 tolerance absorbs the chords along the arcs.
        assertEquals(2 * 2 + 2 * Math.PI * 0.5, length(two), 0.05);
        assertStraightRunsAreTangent(two);
        for (BeltPath.Point p : two) {
            // Every point must lie within the two circles' extents, widened by 1e-9, and every
            // normal must have length 1.
            assertTrue(p.y() >= -0.5 - 1e-9 && p.y() <= 0.5 + 1e-9 && p.z() >= -0.5 - 1e-9 && p.z() <= 2.5 + 1e-9, p.toString());
            assertEquals(1.0, Math.hypot(p.ny(), p.nz()), 1e-9);
        }
        // Unequal wheels: straight runs on the common tangents, the big wheel wrapped more than half.
        List<BeltPath.Point> unequal = BeltPath.compute(List.of(new BeltPath.Circle(0, 0, 0.5), new BeltPath.Circle(0, 2, 0.2)));
        assertStraightRunsAreTangent(unequal);
        // The radii differ by 0.3 over a centre distance of 2, so sin β = 0.15 and β ≈ 0.151. Each
        // run is √(4 − 0.09) ≈ 1.977, the big wheel wraps π + 2β and the small one π − 2β.
        double beta = Math.asin(0.3 / 2);
        assertEquals(2 * Math.sqrt(4 - 0.09) + 0.5 * (Math.PI + 2 * beta) + 0.2 * (Math.PI - 2 * beta), length(unequal), 0.03);
        // A small wheel inside the hull of the others is not wrapped: the loop stays the same.
        List<BeltPath.Point> three = BeltPath.compute(List.of(new BeltPath.Circle(0, 0, 0.5),
                new BeltPath.Circle(0, 1, 0.2), new BeltPath.Circle(0, 2, 0.5)));
        // The 0.2 wheel at z 1 lies inside the runs between the two 0.5 wheels, so the loop length
        // does not change.
        assertEquals(length(two), length(three), 1e-6);
        // One wheel: a whole circle, at least three points.
        List<BeltPath.Point> one = BeltPath.compute(List.of(new BeltPath.Circle(1, 1, 0.01)));
        // A radius of 0.01 still yields three points, and the first point sits at y 1 + 0.01 =
        // 1.01.
        assertEquals(3, one.size());
        assertEquals(1.01, one.get(0).y(), 1e-9);
    }

    @Test
    void bandExtrudesTheLoopIntoOuterInnerAndSideQuadsWithArcLengths() {
        // A unit square loop: four segments of length 1, so the total arc length is 4.
        List<BeltPath.Point> square = List.of(new BeltPath.Point(0, 0, 0, -1), new BeltPath.Point(1, 0, 0, -1),
                new BeltPath.Point(1, 1, 0, 1), new BeltPath.Point(0, 1, 0, 1));
        // A single point gives no band at all.
        assertNull(BeltBandGeometry.build(square.subList(0, 1), 0, 1, 0.1));
        // First quad's x runs from 2.25 to 1.75 here, so the second argument centres the band at x
        // 2 and the third sets its width of 0.5. With a negative thickness there is one quad per
        // segment, and arc1 is 1 at the first segment's end.
        BeltBandGeometry.Band flat = BeltBandGeometry.build(square, 2, 0.5, -1);
        assertEquals(4, flat.quads().size());
        assertEquals(4.0, flat.totalArcLengthM(), 1e-9);
        BeltBandGeometry.Quad first = flat.quads().get(0);
        assertEquals(2.25f, first.p0()[0]);
        assertEquals(1.75f, first.p1()[0]);
        assertEquals(1f, first.arc1());
        // Thickness 0.1 gives 16 = 4 segments × 4 faces. Index 1 is the inner face, offset 0.1
        // against the first point's −z normal so its z is 0.1 and its normal points +z; index 2 is
        // a side face facing −x.
        BeltBandGeometry.Band thick = BeltBandGeometry.build(square, 0, 1, 0.1);
        assertEquals(16, thick.quads().size());
        BeltBandGeometry.Quad inner = thick.quads().get(1);
        assertEquals(0.1f, inner.p0()[2], 1e-6f);
        assertEquals(1f, inner.normal()[2]);
        assertEquals(-1f, thick.quads().get(2).normal()[0]);
    }

    /**
     * Each entry names a group and a box corner x y z. The eight vertices span 0.4 in x and 1 in y
     * and z, picked by bits 0, 1 and 2 of i. The two faces use OBJ's 1-based indices, hence v + 1,
     * and cover the box's low-z and high-z sides. roller_l01 is split across two groups with the
     * same box so merging can be checked, and body is not a wheel.
     */
    static ObjMesh trackMesh() throws Exception {
        StringBuilder obj = new StringBuilder();
        int v = 0;
        // Two left wheels (sprocket and a two-group roller) at z 0 and z 2, one non-wheel group.
        for (String box : new String[] {"sprocket_l 1 0 -0.5", "roller_l01_a 1 0 1.5", "roller_l01_b 1 0 1.5", "body -1 0 -1"}) {
            String[] b = box.split(" ");
            double x = Double.parseDouble(b[1]);
            double y = Double.parseDouble(b[2]);
            double z = Double.parseDouble(b[3]);
            obj.append("g ").append(b[0]).append('\n');
            for (int i = 0; i < 8; i++) {
                obj.append("v ").append(x + (i & 1) * 0.4).append(' ').append(y + (i >> 1 & 1)).append(' ')
                        .append(z + (i >> 2 & 1)).append('\n');
            }
            obj.append("f ").append(v + 1).append(' ').append(v + 2).append(' ').append(v + 4).append(' ').append(v + 3).append('\n');
            obj.append("f ").append(v + 5).append(' ').append(v + 6).append(' ').append(v + 8).append(' ').append(v + 7).append('\n');
            v += 8;
        }
        return ObjParser.parse(new ByteArrayInputStream(obj.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void singleObjTrackBucketsWheelsBySideAndBuildsAnInflatedBand() throws Exception {
        // canonicalWheelId drops a trailing suffix such as "_g0", keeps an id that is already
        // canonical, and returns null for a name that is not a wheel.
        assertEquals("roller_l08", SingleObjTrackGroups.canonicalWheelId("roller_l08_g0"));
        assertEquals("sprocket_r", SingleObjTrackGroups.canonicalWheelId("sprocket_r"));
        assertNull(SingleObjTrackGroups.canonicalWheelId("turret"));
        Map<String, List<String>> aliases = Map.of("roller_l", List.of("wheelL"), "idler_r", List.of("frontR"));
        // With aliases, "wheelL3_rim" maps to "wheelL3" and "frontR_hub" to "frontR".
        assertEquals("wheelL3", SingleObjTrackGroups.canonicalWheelId("wheelL3_rim", aliases));
        assertEquals("frontR", SingleObjTrackGroups.canonicalWheelId("frontR_hub", aliases));

        ObjMesh mesh = trackMesh();
        // For the left side, both roller groups fall under roller_l01 and body is left out.
        assertEquals(Map.of("sprocket_l", List.of("sprocket_l"), "roller_l01", List.of("roller_l01_a", "roller_l01_b")),
                SingleObjTrackGroups.bucketWheelGroupsBySide(mesh.groups.keySet(), true));
        SingleObjTrackGroups.SideWheels left = SingleObjTrackGroups.computeSideWheels(mesh, true);
        // The sprocket box spans y 0..1 and z −0.5..0.5, giving centre (0.5, 0) and radius 0.5;
        // the roller box at z 1.5..2.5 gives (0.5, 2). centerX 1.2 is 1 + 0.4 / 2, and the width
        // 0.4 is the boxes' x extent.
        assertEquals(List.of(new BeltPath.Circle(0.5, 0, 0.5), new BeltPath.Circle(0.5, 2, 0.5)), left.circles());
        assertEquals(1.2, left.centerX(), 1e-6);
        assertEquals(0.4, left.width(), 1e-6);
        // The mesh has no right-side wheels, so the right band is null.
        assertNull(SingleObjTrackGroups.buildBand(mesh, false, null, null, 0));

        BeltBandGeometry.Band band = SingleObjTrackGroups.buildBand(mesh, true, null, null, 0);
        // The band follows the two-wheel loop with each radius grown by DEFAULT_THICKNESS_M,
        // giving 4 + 2π(0.5 + t).
        double r = 0.5 + SingleObjTrackGroups.DEFAULT_THICKNESS_M;
        assertEquals(2 * 2 + 2 * Math.PI * r, band.totalArcLengthM(), 0.05);
        // A raised roller lifts its end of the loop.
        BeltBandGeometry.Band raised = SingleObjTrackGroups.buildBand(mesh, true, 1.0, 0.0, 0.5, 0.0, Map.of(),
                g -> g.startsWith("roller") ? 0.25 : Double.NaN);
        float top = Float.NEGATIVE_INFINITY;
        for (BeltBandGeometry.Quad q : raised.quads()) {
            top = Math.max(top, q.p0()[1]);
            // Every quad's larger x is 2.2 with this call's arguments.
            assertEquals(2.2f, Math.max(q.p0()[0], q.p1()[0]), 1e-6f);
        }
        // 1.25 is the roller circle's top at y 1.0 lifted by 0.25.
        assertEquals(1.25f, top, 0.01f);
    }

    @Test
    void suspensionPutsTheWheelOnTheGroundWithinItsTravelAndEasesThere() {
        // 64.1 against 64.0 is a 0.1 gap, and the last argument divides it: 0.1 / 1 = 0.1 and 0.1
        // / 0.8 = 0.125. With 0.1 the result is 0.2.
        assertEquals(0.1f, WheelSuspension.targetOffset(64.1, 64.0, 1f), 1e-6f);
        assertEquals(0.125f, WheelSuspension.targetOffset(64.1, 64.0, 0.8f), 1e-6f);
        assertEquals(0.2f, WheelSuspension.targetOffset(64.1, 64.0, 0.1f), 1e-6f);
        // Large gaps above and below are held at MAX_COMPRESSION_M and −MAX_DROOP_M.
        assertEquals(WheelSuspension.MAX_COMPRESSION_M, WheelSuspension.targetOffset(65, 64, 1f));
        assertEquals(-WheelSuspension.MAX_DROOP_M, WheelSuspension.targetOffset(60, 64, 1f));
        // smooth moves a fifth of the way to the target: 0 → 0.05 with target 0.25, then 0.05 +
        // 0.2·(0.25 − 0.05) = 0.09.
        assertEquals(0.05f, WheelSuspension.smooth(0f, 0.25f), 1e-6f);
        assertEquals(0.09f, WheelSuspension.smooth(0.05f, 0.25f), 1e-6f);
    }
}
