/*
 * Checks segment hits against an oriented box and against triangles, then against the bundled
 * tank's part boxes and armour meshes. A hit carries a distance measured from the segment's start
 * and a normal; a miss returns null. The tank case loads the bundled packs into a PartRegistry and
 * reads tank.wtbp. It builds the part boxes with VehicleHitboxes.build and lets
 * VehicleSweep.closestPartHit pick the nearest struck surface among them.
 */
package com.braberex.wtmc.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleHitboxes;

import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The rules under C14 and C18: RayObb, RayTriangle, and the part VehicleSweep picks on the bundled tank. */
class HitGeometryTest {
    /**
     * Centred on the origin with the world axes and half-extents of 1, so it spans -1 to 1 on each
     * axis, as the hits below bear out.
     */
    private static final VehicleHitboxes.PartObb BOX = new VehicleHitboxes.PartObb("box", new Vector3f(),
            new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1), new Vector3f(1, 1, 1));

    /** Equal directions (a 0 and a -0 component are the same here). */
    private static void assertSame(Vector3f expected, Vector3f actual) {
        // Compares by distance within 1e-6, so vectors differing only in the sign of a zero pass;
        // the actual vector is the failure message.
        assertEquals(0, expected.distance(actual), 1e-6, actual.toString());
    }

    @Test
    void segmentEntersABoxThroughAFaceOrLeavesItFromInside() {
        RayObb.Hit hit = RayObb.raycast(BOX, new Vector3f(-3, 0.5f, 0), new Vector3f(3, 0.5f, 0));
        // The start is at x = -3 and the -X face at x = -1, so the hit lies 2 along the segment.
        assertEquals(2, hit.distance(), 1e-6);
        assertSame(new Vector3f(-1, 0, 0), hit.normal());
        // The slanted shot from above enters through the top face at y = 1, giving +Y.
        RayObb.Hit top = RayObb.raycast(BOX, new Vector3f(0, 3, 0), new Vector3f(0.5f, -3, 0));
        assertSame(new Vector3f(0, 1, 0), top.normal());
        // Starting at the centre, the segment leaves through the +X face, yet the normal points
        // back along -X, against the direction of travel.
        assertSame(new Vector3f(-1, 0, 0), RayObb.raycast(BOX, new Vector3f(), new Vector3f(3, 0, 0)).normal()); // from inside
        // At y = 2 the line passes over the box.
        assertNull(RayObb.raycast(BOX, new Vector3f(-3, 2, 0), new Vector3f(3, 2, 0)));
        // The segment ends at x = -2, before the face at x = -1, so the segment's length bounds
        // the hit.
        assertNull(RayObb.raycast(BOX, new Vector3f(-3, 0, 0), new Vector3f(-2, 0, 0)));
    }

    @Test
    void segmentCrossesTrianglesOfEitherWindingNearestFirst() {
        Vector3f a = new Vector3f(), b = new Vector3f(1, 0, 0), c = new Vector3f(0, 1, 0);
        Vector3f from = new Vector3f(0.2f, 0.2f, -1), to = new Vector3f(0.2f, 0.2f, 1);
        RayTriangle.Hit hit = RayTriangle.raycastTriangle(a, b, c, from, to, "armor_front");
        // The triangle lies in z = 0 and the start at z = -1; (0.2, 0.2) is inside it since 0.2 +
        // 0.2 < 1.
        assertEquals(1, hit.distance(), 1e-6);
        assertSame(new Vector3f(0, 0, -1), hit.normal()); // turned toward the shot
        // Swapping b and c flips the winding, yet the normal still comes out as -Z.
        assertSame(new Vector3f(0, 0, -1), RayTriangle.raycastTriangle(a, c, b, from, to, null).normal());
        // 0.8 + 0.8 > 1 puts the point outside the triangle.
        assertNull(RayTriangle.raycastTriangle(a, b, c, new Vector3f(0.8f, 0.8f, -1), new Vector3f(0.8f, 0.8f, 1), null));
        // The segment stops at z = -0.5, short of the plane.
        assertNull(RayTriangle.raycastTriangle(a, b, c, from, new Vector3f(0.2f, 0.2f, -0.5f), null));
        List<RayTriangle.ArmorTriangle> plates = List.of(
                new RayTriangle.ArmorTriangle(new Vector3f(0, 0, 0.5f), new Vector3f(1, 0, 0.5f), new Vector3f(0, 1, 0.5f), "rear"),
                new RayTriangle.ArmorTriangle(a, b, c, "front"));
        // The rear plate at z = 0.5 comes first in the list, but the front plate is 1 away against
        // 1.5, so list order does not decide.
        assertEquals("front", RayTriangle.raycastTriangles(plates, from, to).groupName());
        List<Vector3f> quad = List.of(a, b, new Vector3f(1, 1, 0), c); // fanned into two triangles
        // (0.9, 0.9) lies outside triangle a, b, c, so this hit needs the fourth vertex.
        assertEquals(1, RayTriangle.raycastFace(quad, "quad", new Vector3f(0.9f, 0.9f, -1), new Vector3f(0.9f, 0.9f, 1))
                .distance(), 1e-6);
    }

    @Test
    void theNearestStruckSurfaceWinsThoughItLiesInsideAnotherPartsBox() throws Exception {
        PackManager packs = new PackManager(Path.of(getClass().getResource("/wtmc_bundled/packs").toURI()));
        packs.loadAll();
        PartRegistry registry = new PartRegistry(packs.packs());
        Blueprint tank = BlueprintIO.load(Path.of(getClass().getResource("/wtmc_bundled/blueprints/tank.wtbp").toURI()));
        List<VehicleHitboxes.PartObb> boxes = VehicleHitboxes.build(tank, registry, 0, 0);
        // From ahead: the hull's box reaches past the ERA plate, yet the plate (3.05-3.13) is struck before the
        // hull's front armour (3.05).
        VehicleSweep.PerPartHit front = VehicleSweep.closestPartHit(tank, registry, boxes, new Vector3f(0, 0.9f, 6), new Vector3f(0, 0.9f, 0));
        assertEquals("era", front.nodeKey());
        // The shot starts at z = 6 and the plate's outer face is at 3.13, so the distance is 2.87.
        assertEquals(6 - 3.13, front.distance(), 1e-5);
        // From behind, into the turret, which has no armour group: the turret's box face.
        VehicleSweep.PerPartHit rear = VehicleSweep.closestPartHit(tank, registry, boxes, new Vector3f(0, 1.8f, -6), new Vector3f(0, 1.8f, 0));
        assertEquals("turret", rear.nodeKey());
        assertEquals(ArmorResolver.REAR, rear.canonicalFace());
        // With the ERA box left out, the hull's front armour is the first surface struck along the
        // same line.
        VehicleSweep.PerPartHit armour = VehicleSweep.closestPartHit(tank, registry,
                VehicleHitboxes.build(tank, registry, 0, 0).stream().filter(o -> !o.nodeKey().equals("era")).toList(),
                new Vector3f(0, 0.9f, 6), new Vector3f(0, 0.9f, 0));
        assertEquals("armor_front", armour.armorGroupName());
    }
}
