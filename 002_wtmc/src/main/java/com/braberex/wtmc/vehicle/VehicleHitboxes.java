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
 * Builds a per-part list of oriented hitboxes for an assembled vehicle from the
 * node transforms resolved by {@link PartTransformResolver}, so turret yaw and gun
 * pitch also move the boxes of the parts mounted on them. Returns an empty list
 * when the blueprint or registry is missing.
 */
public final class VehicleHitboxes {

    /**
     * Static holder only; no instances.
     */
    private VehicleHitboxes() {}

    /** One oriented box. */
    public record PartObb(
            String nodeKey,
            Vector3f center,
            Vector3f axisX, Vector3f axisY, Vector3f axisZ,  // unit axes (node-local +X/+Y/+Z)
            Vector3f halfExtent,                             // half-sizes along the three axes
            String groupName,                                // animated group prefix, or null for whole-part boxes
            Matrix4f transform                               // transform this OBB was derived from
    ) {
        /** Derives the transform from the axes and center. */
        public PartObb(String nodeKey, Vector3f center, Vector3f axisX, Vector3f axisY, Vector3f axisZ,
                       Vector3f halfExtent) {
            // Columns 0–2 hold the axes with w = 0 (directions); column 3 holds the center with w
            // = 1 (position). groupName is null, so this is a whole-part box.
            this(nodeKey, center, axisX, axisY, axisZ, halfExtent, null,
                    new Matrix4f()
                            .setColumn(0, new Vector4f(axisX, 0.0f))
                            .setColumn(1, new Vector4f(axisY, 0.0f))
                            .setColumn(2, new Vector4f(axisZ, 0.0f))
                            .setColumn(3, new Vector4f(center, 1.0f)));
        }
    }

    /**
     * Per-node transforms for the vehicle, with the turret node rotated by
     * {@code turretYawDeg} and the gun node by {@code gunPitchDeg}.
     */
    public static Map<String, Matrix4f> resolveTransforms(
            Blueprint bp,
            PartRegistry registry,
            float turretYawDeg,
            float gunPitchDeg) {
        if (bp == null || registry == null) {
            return Map.of();
        }
        // Uses the same mount search as TurretAim, so the aimed angles land on the same nodes the
        // aim logic clamps.
        var mounts = TurretAim.findMounts(bp, registry);
        Map<String, Float> extra = new HashMap<>();
        if (mounts.hasTurret()) {
            extra.put(mounts.turretNodeKey(), turretYawDeg);
        }
        if (mounts.hasGun()) {
            extra.put(mounts.gunNodeKey(), gunPitchDeg);
        }
        // Only the turret and gun nodes receive extra angles. Other nodes get their plain resolved
        // transforms.
        return PartTransformResolver.resolve(bp, registry, extra);
    }

    public static List<PartObb> build(
            Blueprint bp,
            PartRegistry registry,
            float turretYawDeg,
            float gunPitchDeg) {
        // No smoothed per-group yaw. AnimatedGroupPose.compute receives an empty map.
        return build(bp, registry, turretYawDeg, gunPitchDeg, Map.of());
    }

    /**
     * Build hitbox OBBs for the given blueprint using the given turret/gun angles.
     *
     * @param smoothedYaw per-group smoothed yaw, passed to {@link AnimatedGroupPose#compute}.
     */
    public static List<PartObb> build(
            Blueprint bp,
            PartRegistry registry,
            float turretYawDeg,
            float gunPitchDeg,
            Map<String, Float> smoothedYaw) {
        List<PartObb> result = new ArrayList<>();
        if (bp == null || registry == null) {
            return result;
        }

        Map<String, Matrix4f> transforms = resolveTransforms(bp, registry, turretYawDeg, gunPitchDeg);

        for (var e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            Matrix4f transform = transforms.get(nodeKey);
            // A part missing from the transform map gets no box at all.
            if (transform == null) continue;
            PartDef def = registry.resolve(e.getValue().part());
            if (def == null || def.hitbox() == null) continue;

            // Derive unit axes from the transform.
            Vector3f axisX = transform.transformDirection(new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f()).normalize();
            Vector3f axisY = transform.transformDirection(new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f()).normalize();
            Vector3f axisZ = transform.transformDirection(new Vector3f(0.0f, 0.0f, 1.0f), new Vector3f()).normalize();

            if (def.hitbox().isAuto()) {
                ObjMesh mesh = registry.getOrLoadMesh(def);
                // If the mesh cannot be loaded, the part gets no box.
                if (mesh == null) continue;

                if (!def.animatedGroups().isEmpty()) {
                    // One hull box over the static mesh, without the animated groups.
                    addSingleObjHullObb(result, nodeKey, mesh, def.animatedGroups().keySet(),
                            def.groupAliases(), transform, axisX, axisY, axisZ);
                    // Plus one box per animated group, posed with that group's transform.
                    addAnimatedGroupObbs(result, nodeKey, def, mesh, transform,
                            turretYawDeg, gunPitchDeg, smoothedYaw);
                    // Skips the whole-mesh box below. Otherwise the animated groups would be
                    // covered twice, once unposed.
                    continue;
                }

                // No animated groups: one box over the mesh without its module groups.
                ObjMesh.Aabb aabb = mesh.aabbExcludingModuleGroups();
                Vector3f localCenter = new Vector3f(aabb.centerX(), aabb.centerY(), aabb.centerZ());
                Vector3f half = new Vector3f(
                        (aabb.maxX - aabb.minX) / 2.0f,
                        (aabb.maxY - aabb.minY) / 2.0f,
                        (aabb.maxZ - aabb.minZ) / 2.0f);
                // Transform local center to world.
                Vector3f center = transform.transformPosition(new Vector3f(localCenter), new Vector3f());
                // Each box stores its own matrix copy, so later changes to the shared transform do
                // not move stored boxes.
                result.add(new PartObb(nodeKey, center, axisX, axisY, axisZ, half,
                        null, new Matrix4f(transform)));
            } else {
                // Explicit boxes: local-space [min,max] axis-aligned → OBB.
                for (PartDef.Box box : def.hitbox().boxes()) {
                    double[] min = box.min();
                    double[] max = box.max();
                    Vector3f localCenter = new Vector3f(
                            (float) ((min[0] + max[0]) / 2.0),
                            (float) ((min[1] + max[1]) / 2.0),
                            (float) ((min[2] + max[2]) / 2.0));
                    Vector3f half = new Vector3f(
                            (float) ((max[0] - min[0]) / 2.0),
                            (float) ((max[1] - min[1]) / 2.0),
                            (float) ((max[2] - min[2]) / 2.0));
                    Vector3f center = transform.transformPosition(new Vector3f(localCenter), new Vector3f());
                    result.add(new PartObb(nodeKey, center, axisX, axisY, axisZ, half,
                            null, new Matrix4f(transform)));
                }
            }
        }
        return result;
    }

    /** Single hull box for a part with animated groups. */
    private static void addSingleObjHullObb(
            List<PartObb> result, String nodeKey, ObjMesh mesh,
            Set<String> animatedGroupPrefixes,
            Map<String, List<String>> groupAliases, Matrix4f nodeTransform,
            Vector3f axisX, Vector3f axisY, Vector3f axisZ) {
        // Exclude the animated groups and every rotation-only or track-scroll group
        // so the hull covers only the static mesh.
        Set<String> exclude = new LinkedHashSet<>(
                AnimatedGroupResolver.meshGroupsMatching(mesh.groups.keySet(), animatedGroupPrefixes));
        for (String g : mesh.groups.keySet()) {
            if (MobilitySpinGroups.isRotationOnlyGroup(g, groupAliases)
                    || MobilitySpinGroups.isTrackScrollGroup(g, groupAliases)) {
                exclude.add(g);
            }
        }
        ObjMesh.Aabb aabb = mesh.aabbExcludingGroups(exclude);
        Vector3f localCenter = new Vector3f(aabb.centerX(), aabb.centerY(), aabb.centerZ());
        Vector3f half = new Vector3f(
                (aabb.maxX - aabb.minX) / 2.0f,
                (aabb.maxY - aabb.minY) / 2.0f,
                (aabb.maxZ - aabb.minZ) / 2.0f);
        Vector3f center = nodeTransform.transformPosition(new Vector3f(localCenter), new Vector3f());
        result.add(new PartObb(nodeKey, center, axisX, axisY, axisZ, half,
                null, new Matrix4f(nodeTransform)));
    }

    /**
     * Synthesize per-animated-group OBBs for a part with animated groups. Each
     * declared group prefix that matches mesh groups gets a local-space AABB over
     * those groups, a transform composed as {@code nodeTransform × groupPose},
     * and axes derived from that transform; {@code groupName} is set to the prefix.
     */
    private static void addAnimatedGroupObbs(
            List<PartObb> result, String nodeKey, PartDef def, ObjMesh mesh,
            Matrix4f nodeTransform,
            float turretYawDeg, float gunPitchDeg,
            Map<String, Float> smoothedYaw) {

        Map<String, PartDef.AnimatedGroupDef> groups = def.animatedGroups();
        // Poses are computed once per part and looked up per prefix below.
        Map<String, Matrix4f> groupPoses = AnimatedGroupPose.compute(groups, turretYawDeg, gunPitchDeg, smoothedYaw);

        for (String prefix : groups.keySet()) {
            // Mesh groups belonging to this animation-group prefix.
            Set<String> matching =
                    AnimatedGroupResolver.meshGroupsMatching(mesh.groups.keySet(), Set.of(prefix));
            // A prefix that matches no mesh group adds no box.
            if (matching.isEmpty()) continue;

            // Local-space AABB over all matching groups.
            ObjMesh.Aabb aabb = AnimatedGroupResolver.unionAabb(mesh, prefix);

            // Node transform × animated group pose.
            Matrix4f groupTransform = new Matrix4f(nodeTransform)
                    .mul(groupPoses.getOrDefault(prefix, new Matrix4f()));

            // Axes from the group transform.
            Vector3f gAxisX = groupTransform.transformDirection(
                    new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f()).normalize();
            Vector3f gAxisY = groupTransform.transformDirection(
                    new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f()).normalize();
            Vector3f gAxisZ = groupTransform.transformDirection(
                    new Vector3f(0.0f, 0.0f, 1.0f), new Vector3f()).normalize();

            Vector3f localCenter = new Vector3f(aabb.centerX(), aabb.centerY(), aabb.centerZ());
            Vector3f half = new Vector3f(
                    (aabb.maxX - aabb.minX) / 2.0f,
                    (aabb.maxY - aabb.minY) / 2.0f,
                    (aabb.maxZ - aabb.minZ) / 2.0f);
            Vector3f center = groupTransform.transformPosition(new Vector3f(localCenter), new Vector3f());

            // groupTransform is freshly built on each iteration, so it is stored without a copy.
            result.add(new PartObb(nodeKey, center, gAxisX, gAxisY, gAxisZ, half,
                    prefix, groupTransform));
        }
    }
}
