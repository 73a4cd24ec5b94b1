/*
 * Loads the bundled packs, resolves the boat hull's animated groups, and checks how
 * AnimatedGroupPose turns yaw and pitch into one transform per group. The turret group yaws about
 * its pivot, and the barrel group pitches about its own pivot while riding on the turret's yaw, so
 * a barrel point moves by both. Poses are checked by transforming rest-position points to within
 * 1e-4.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** U1's turret and gun poses on the bundled boat's deck gun: a yaw group and the pitch group it carries. */
class AnimatedGroupPoseTest {

    static Map<String, PartDef.AnimatedGroupDef> boatGun() throws Exception {
        PackManager manager = new PackManager(Path.of(AnimatedGroupPoseTest.class.getResource("/wtmc_bundled/packs").toURI()));
        manager.loadAll();
        // A fresh pack manager and registry on each call, so no test sees another's state.
        return new PartRegistry(manager.packs()).resolve("wtmc_test:boat_hull").animatedGroups();
    }

    private static void assertPoint(Vector3f expected, Matrix4f pose, Vector3f rest) {
        // JOML writes the result into the vector it is given, so the rest point is copied first.
        Vector3f p = pose.transformPosition(new Vector3f(rest));
        assertEquals(expected.x, p.x, 1e-4f, p.toString());
        assertEquals(expected.y, p.y, 1e-4f, p.toString());
        assertEquals(expected.z, p.z, 1e-4f, p.toString());
    }

    @Test
    void primaryGroupsAreFoundFromTheMuzzle() throws Exception {
        Map<String, PartDef.AnimatedGroupDef> groups = boatGun();
        assertEquals(Optional.of("gun_barrel"), AnimatedGroupPose.primaryMuzzleGroup(groups));
        assertEquals(Optional.of("gun_barrel"), AnimatedGroupPose.primaryPitchGroup(groups));
        assertEquals(Optional.of("gun_turret"), AnimatedGroupPose.yawAncestorOf(groups, "gun_barrel"));
        assertTrue(new Vector3f(0, 0, 1).equals(AnimatedGroupPose.restForward(groups, "gun_barrel"), 1e-6f));
        // With no groups, the pose map is empty whatever the angles.
        assertEquals(Map.of(), AnimatedGroupPose.compute(Map.of(), 10, 10));
    }

    @Test
    void yawTurnsAboutThePivotAndThePitchGroupRidesOnIt() throws Exception {
        Map<String, PartDef.AnimatedGroupDef> groups = boatGun();
        Vector3f muzzle = new Vector3f(0, 1.4f, 3.4f);
        Map<String, Matrix4f> rest = AnimatedGroupPose.compute(groups, 0, 0);
        // At zero angles the barrel pose leaves the muzzle where it is.
        assertPoint(muzzle, rest.get("gun_barrel"), muzzle);

        Map<String, Matrix4f> turned = AnimatedGroupPose.compute(groups, 90, 0);
        // Both points fit a yaw pivot at x 0, z 2 with +z turning toward +x: (0, 3) is 1 ahead, so
        // it ends at (1, 2), and the muzzle, 1.4 ahead, ends at (1.4, 2).
        assertPoint(new Vector3f(1, 1.2f, 2), turned.get("gun_turret"), new Vector3f(0, 1.2f, 3));
        assertPoint(new Vector3f(1.4f, 1.4f, 2), turned.get("gun_barrel"), muzzle);
        // A smoothed yaw for gun_turret overrides the raw yaw of 0, giving the same poses as yaw
        // 90.
        assertEquals(turned, AnimatedGroupPose.compute(groups, 0, 0, Map.of("gun_turret", 90f)), "smoothed yaw wins");

        // Positive gun pitch raises the muzzle about the barrel's pivot.
        Map<String, Matrix4f> raised = AnimatedGroupPose.compute(groups, 0, 30);
        // This fits a barrel pivot at y 1.4, z 2.4, one unit behind the muzzle, so raising it by
        // 30 degrees gives y 1.4 + sin 30 = 1.9 and z 2.4 + cos 30.
        assertPoint(new Vector3f(0, 1.4f + 0.5f, 2.4f + (float) Math.cos(Math.toRadians(30))), raised.get("gun_barrel"), muzzle);
        // Pitch alone leaves the turret group still.
        assertPoint(new Vector3f(0, 1.2f, 3), raised.get("gun_turret"), new Vector3f(0, 1.2f, 3));
    }
}
