/*
 * Turns a vehicle blueprint into a list of oriented bounding boxes placed by each part node's
 * resolved world transform. resolveTransforms finds the turret and gun mounts, pairs their node
 * keys with the yaw and pitch angles, and passes them to PartTransformResolver to get one matrix
 * per node. build then walks the blueprint parts, resolves each PartDef, and makes boxes either
 * from the explicit hitbox boxes or, for auto hitboxes, from mesh bounds. Parts with animated
 * groups get a hull box plus one box per animated group, posed through AnimatedGroupPose.
 */
package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.AnimatedGroupResolver;
import com.braberex.wtmc.part.MobilitySpinGroups;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Derives world-space OBBs from a vehicle Blueprint + PartDef hitboxes.
 *
 * Auto-hitbox:
 * - Parts with animated groups receive one OBB per animated group (AABB in part-local from
 *   the group's mesh vertices, then part transform composed with the group pose), plus a
 *   hull OBB excluding animated, rotation-only and track-scroll groups.
 * - Other parts: one OBB over the mesh excluding its module groups.
 * Explicit hitbox boxes each become one OBB in the part transform.
 */
public final class VehicleHitboxes {

    /**
     * Only the static methods are used; no instances are created.
     */
    private VehicleHitboxes() {}

    /**
     * center and the three axes are in world space, and the axes are normalized, so halfExtent
     * stays in the part's local units; any scale in the node transform shows up only in center and
     * in transform.
     */
    public record PartObb(
            String nodeKey,
            Vector3f center,
            Vector3f axisX,
            Vector3f axisY,
            Vector3f axisZ,
            Vector3f halfExtent,
            String groupName,
            Matrix4f transform) {

        /**
         * 6-arg constructor for OBBs without a group name; the transform is built from the axes and center.
         */
        public PartObb(
                String nodeKey,
                Vector3f center,
                Vector3f axisX,
                Vector3f axisY,
                Vector3f axisZ,
                Vector3f halfExtent) {
            // The axes fill matrix columns 0 to 2 and the center fills the translation column, so
            // the matrix maps unit box coordinates to world space; groupName is null.
            this(nodeKey, center, axisX, axisY, axisZ, halfExtent, null,
                    new Matrix4f()
                            .setColumn(0, new Vector4f(axisX, 0.0f))
                            .setColumn(1, new Vector4f(axisY, 0.0f))
                            .setColumn(2, new Vector4f(axisZ, 0.0f))
                            .setColumn(3, new Vector4f(center, 1.0f)));
        }
    }

    /**
     * Compute per-node world matrices for the given vehicle state.
     */
    public static Map<String, Matrix4f> resolveTransforms(
            Blueprint bp, PartRegistry registry,
            float turretYawDeg, float gunPitchDeg) {

        // Null inputs give an immutable empty map, so callers can look up keys without a null
        // check.
        if (bp == null || registry == null) return Map.of();

        TurretAim.Mounts mounts = TurretAim.findMounts(bp, registry);
        // Keyed by node key: the turret node gets the yaw and the gun node gets the pitch; if both
        // mounts share one key, the pitch put second replaces the yaw.
        Map<String, Float> extraRotationDeg = new HashMap<>();
        if (mounts.hasTurret()) {
            extraRotationDeg.put(mounts.turretNodeKey(), turretYawDeg);
        }
        if (mounts.hasGun()) {
            extraRotationDeg.put(mounts.gunNodeKey(), gunPitchDeg);
        }

        // The angles are passed both per node and as plain values, along with an empty map as the
        // last argument.
        return PartTransformResolver.resolve(
                bp, registry,
                extraRotationDeg,
                turretYawDeg, gunPitchDeg,
                Map.of());
    }

    public static List<PartObb> build(
            Blueprint bp, PartRegistry registry,
            float turretYawDeg, float gunPitchDeg) {
        // Same as the five-argument form with no smoothed yaw values.
        return build(bp, registry, turretYawDeg, gunPitchDeg, Map.of());
    }

    public static List<PartObb> build(
            Blueprint bp, PartRegistry registry,
            float turretYawDeg, float gunPitchDeg,
            Map<String, Float> smoothedYaw) {

        List<PartObb> result = new ArrayList<>();
        // Null inputs give a new, empty, mutable list.
        if (bp == null || registry == null) return result;

        Map<String, Matrix4f> transforms = resolveTransforms(bp, registry, turretYawDeg, gunPitchDeg);

        for (var e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            Matrix4f tf = transforms.get(nodeKey);
            // Parts with no resolved transform produce no boxes.
            if (tf == null) continue;

            PartDef def = registry.resolve(e.getValue().part());
            // Parts with no definition or no hitbox also produce no boxes.
            if (def == null || def.hitbox() == null) continue;

            // Each axis is the image of a unit basis vector under tf, normalized; all non-animated
            // boxes of this part share these three axes.
            Vector3f axisX = tf.transformDirection(new Vector3f(1, 0, 0), new Vector3f()).normalize();
            Vector3f axisY = tf.transformDirection(new Vector3f(0, 1, 0), new Vector3f()).normalize();
            Vector3f axisZ = tf.transformDirection(new Vector3f(0, 0, 1), new Vector3f()).normalize();

            if (def.hitbox().isAuto()) {
                ObjMesh mesh = registry.getOrLoadMesh(def);
                // An auto hitbox whose mesh cannot be loaded produces nothing for this part.
                if (mesh == null) continue;

                if (!def.animatedGroups().isEmpty()) {
                    // Animated groups: both coarse hull + per-group moving parts
                    addSingleObjHullObb(result, nodeKey, mesh, def.animatedGroups().keySet(), def.groupAliases(),
                            tf, axisX, axisY, axisZ);
                    // The hull box is added before the group boxes, and continue keeps this part
                    // out of the explicit-box loop below.
                    addAnimatedGroupObbs(result, nodeKey, def, mesh, tf, turretYawDeg, gunPitchDeg, smoothedYaw);
                    continue;
                }

                // Single-OBJ part (no animated groups): one OBB for the mesh excluding module groups
                ObjMesh.Aabb localAabb = mesh.aabbExcludingModuleGroups();
                // For example, an AABB with min (-1,0,-2) and max (3,2,2) gives local center
                // (1,1,0) and half extents (2,1,2).
                Vector3f localCenter = new Vector3f(localAabb.centerX(), localAabb.centerY(), localAabb.centerZ());
                Vector3f half = new Vector3f(
                        (localAabb.maxX - localAabb.minX) / 2.0f,
                        (localAabb.maxY - localAabb.minY) / 2.0f,
                        (localAabb.maxZ - localAabb.minZ) / 2.0f);
                // The local center is carried through tf because the mesh bounds need not be
                // centered on the part origin.
                Vector3f center = tf.transformPosition(new Vector3f(localCenter), new Vector3f());
                // The box gets its own copy of tf, so it shares no matrix with the transforms map.
                result.add(new PartObb(nodeKey, center, axisX, axisY, axisZ, half, null, new Matrix4f(tf)));
                continue;
            }

            // Indices 0, 1 and 2 of min and max are x, y and z; the math is done in double and
            // only the results are narrowed to float.
            for (PartDef.Box box : def.hitbox().boxes()) {
                double[] min = box.min();
                double[] max = box.max();
                Vector3f localCenter = new Vector3f(
                        (float) ((min[0] + max[0]) / 2.0),
                        (float) ((min[1] + max[1]) / 2.0),
                        (float) ((min[2] + max[2]) / 2.0));
                // For example, min (0,0,0) and max (2,4,6) give center (1,2,3) and half extents
                // (1,2,3).
                Vector3f half = new Vector3f(
                        (float) ((max[0] - min[0]) / 2.0),
                        (float) ((max[1] - min[1]) / 2.0),
                        (float) ((max[2] - min[2]) / 2.0));
                Vector3f center = tf.transformPosition(new Vector3f(localCenter), new Vector3f());
                result.add(new PartObb(nodeKey, center, axisX, axisY, axisZ, half, null, new Matrix4f(tf)));
            }
        }
        return result;
    }

    /**
     * Overall coarse hull OBB for a part that has animated groups: body only, excluding
     * all animated-group meshes and rotation-only and track-scroll group geometry.
     */
    private static void addSingleObjHullObb(
            List<PartObb> result, String nodeKey, ObjMesh mesh,
            Set<String> animatedGroupPrefixes,
            Map<String, List<String>> groupAliases,
            Matrix4f nodeTransform,
            Vector3f axisX, Vector3f axisY, Vector3f axisZ) {
        // The exclusion set starts with every mesh group matched by an animated-group prefix; as a
        // set it ignores the duplicates added by the loop below.
        Set<String> exclude = new LinkedHashSet<>(
                AnimatedGroupResolver.meshGroupsMatching(
                        mesh.groups.keySet(), animatedGroupPrefixes));
        for (String groupName : mesh.groups.keySet()) {
            // Group aliases let groups named differently in the mesh still count as rotation-only
            // or track-scroll groups.
            if (MobilitySpinGroups.isRotationOnlyGroup(groupName, groupAliases)
                    || MobilitySpinGroups.isTrackScrollGroup(groupName, groupAliases)) {
                exclude.add(groupName);
            }
        }
        // What remains after exclusion is the static body, measured in part-local space.
        ObjMesh.Aabb localAabb = mesh.aabbExcludingGroups(exclude);
        Vector3f localCenter = new Vector3f(localAabb.centerX(), localAabb.centerY(), localAabb.centerZ());
        Vector3f half = new Vector3f(
                (localAabb.maxX - localAabb.minX) / 2.0f,
                (localAabb.maxY - localAabb.minY) / 2.0f,
                (localAabb.maxZ - localAabb.minZ) / 2.0f);
        Vector3f center = nodeTransform.transformPosition(new Vector3f(localCenter), new Vector3f());
        // The hull uses the part's own axes, not any group pose, so it does not move with turret
        // or gun angles.
        result.add(new PartObb(nodeKey, center, axisX, axisY, axisZ, half, null, new Matrix4f(nodeTransform)));
    }

    private static void addAnimatedGroupObbs(
            List<PartObb> result, String nodeKey, PartDef def, ObjMesh mesh,
            Matrix4f nodeTransform,
            float turretYawDeg, float gunPitchDeg,
            Map<String, Float> smoothedYaw) {
        Map<String, PartDef.AnimatedGroupDef> groups = def.animatedGroups();
        // The poses are keyed by group prefix and computed once for all groups of this part, from
        // the same angles and smoothed yaw.
        Map<String, Matrix4f> groupPoses = AnimatedGroupPose.compute(
                groups, turretYawDeg, gunPitchDeg, smoothedYaw);

        for (String prefix : groups.keySet()) {
            // Skip groups that don't have mesh data
            Set<String> matching = AnimatedGroupResolver.meshGroupsMatching(
                    mesh.groups.keySet(), Set.of(prefix));
            // A prefix that matches no mesh group gets no box.
            if (matching.isEmpty()) continue;

            // The bounds cover every mesh group of the prefix in part-local space. A prefix with
            // no computed pose falls back to the identity matrix, so its box sits at rest in the
            // part frame.
            ObjMesh.Aabb localAabb = AnimatedGroupResolver.unionAabb(mesh, prefix);
            // Compose: nodeTransform · groupPose
            Matrix4f groupTransform = new Matrix4f(nodeTransform)
                    .mul(groupPoses.getOrDefault(prefix, new Matrix4f()));

            // Axes and center in WORLD space
            Vector3f gAxisX = groupTransform.transformDirection(new Vector3f(1, 0, 0), new Vector3f()).normalize();
            Vector3f gAxisY = groupTransform.transformDirection(new Vector3f(0, 1, 0), new Vector3f()).normalize();
            // Unlike the hull, these axes include the group pose, so a rotated gun group gets
            // tilted axes.
            Vector3f gAxisZ = groupTransform.transformDirection(new Vector3f(0, 0, 1), new Vector3f()).normalize();

            // Extents come from the unposed mesh, and the posed transform then moves the center,
            // so the box turns with the group around the pose's pivot.
            Vector3f localCenter = new Vector3f(localAabb.centerX(), localAabb.centerY(), localAabb.centerZ());
            Vector3f half = new Vector3f(
                    (localAabb.maxX - localAabb.minX) / 2.0f,
                    (localAabb.maxY - localAabb.minY) / 2.0f,
                    (localAabb.maxZ - localAabb.minZ) / 2.0f);
            Vector3f center = groupTransform.transformPosition(new Vector3f(localCenter), new Vector3f());

            // groupTransform is a new matrix built in this iteration, so it is stored without
            // another copy; the prefix becomes the group name.
            result.add(new PartObb(nodeKey, center, gAxisX, gAxisY, gAxisZ, half, prefix, groupTransform));
        }
    }
}
