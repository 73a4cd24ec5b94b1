package com.braberex.wtmc.combat;

import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.Map;
import java.util.Optional;

import net.minecraft.class_3532;

/**
 * Per-gun aim gate. A shot is only admitted when the articulated chain carrying the gun is on
 * target: the gun's {@code "yaw"} ancestor group must be within {@link #YAW_TOLERANCE_DEG} of its
 * desired yaw, and a {@code "pitch"} gun group must be able to reach
 * {@link VehicleEntity#getGunPitch() gunPitch} within {@link #PITCH_TOLERANCE_DEG}.
 * Missing vehicle, part or group data admits shooting.
 */
public final class MountAimGate {

    /** Allowed yaw error between desired and actual yaw. */
    public static final float YAW_TOLERANCE_DEG = 6.0F;
    /** Allowed pitch gap between requested and reachable elevation. */
    public static final float PITCH_TOLERANCE_DEG = 5.0F;

    private MountAimGate() {}

    /**
     * @param hullDef part-def the gun {@code muzzleGroup} belongs to (drives the yaw-ancestor walk);
     *                null admits. {@code muzzleGroup} null admits.
     */
    public static boolean isOnTarget(VehicleEntity vehicle, PartDef hullDef, String muzzleGroup) {
        // Missing vehicle, part or group data admits the shot rather than blocking it.
        if (vehicle == null || hullDef == null || muzzleGroup == null) return true;
        Map<String, PartDef.AnimatedGroupDef> groups = hullDef.animatedGroups();
        PartDef.AnimatedGroupDef gun = groups.get(muzzleGroup);
        if (gun == null) return true; // unknown group: don't block fire

        Optional<String> yawAncestor = AnimatedGroupPose.yawAncestorOf(groups, muzzleGroup);
        // Without a yaw ancestor, only the pitch rule below applies.
        if (yawAncestor.isPresent()) {
            PartDef.AnimatedGroupDef yawGroup = groups.get(yawAncestor.get());
            float desired = desiredYaw(yawGroup, vehicle.getTurretYaw(), vehicle.getAimHullX(), vehicle.getAimHullZ());
            // No smoothed pose yet: fall back to the desired yaw clamped to the traverse limits.
            Float smoothed = vehicle.advanceAndGetSmoothedYaw().get(yawAncestor.get());
            float actual;
            if (smoothed != null) actual = smoothed;
            else {
                // Clamping makes a request beyond the traverse show up as error. With traverseMax
                // 90 and desired 100, actual is 90, the offset is 10 > 6, and the shot is
                // rejected.
                actual = desired;
                if (yawGroup.hasTraverse()) {
                    actual = Math.max(yawGroup.traverseMin().floatValue(),
                            Math.min(yawGroup.traverseMax().floatValue(), actual));
                }
            }
            float yawOff = net.minecraft.class_3532.method_15393(desired - actual);
            // The check uses the absolute error, so it is symmetric left and right.
            if (Math.abs(yawOff) > YAW_TOLERANCE_DEG) return false;
        }

        // Gun elevation: if the requested pitch lies beyond the traverse limits, the gate rejects.
        if ("pitch".equals(gun.kind()) && gun.hasTraverse()) {
            float desired = vehicle.getGunPitch();
            float clamped = Math.max(gun.traverseMin().floatValue(),
                    Math.min(gun.traverseMax().floatValue(), desired));
            // With traverse [-10, 20], gunPitch 24 clamps to 20 with a gap of 4 and is admitted.
            // At 26 the gap is 6 and it is rejected.
            if (Math.abs(desired - clamped) > PITCH_TOLERANCE_DEG) return false;
        }

        return true;
    }

    /**
     * Yaw a group is asked to reach. An aim-following stage aims at the hull-space aim point via
     * {@code followerAimTarget}; otherwise the turret yaw plus the rest yaw, wrapped.
     */
    static float desiredYaw(PartDef.AnimatedGroupDef yawDef, float turretYaw, float aimHullX, float aimHullZ) {
        if (yawDef.aimFollow()) {
            double[] pivot = yawDef.pivot();
            // The pivot's X needs at least one element and Z needs three. A shorter or null array
            // falls back to 0.0 for that axis.
            double pivotX = pivot != null && pivot.length >= 1 ? pivot[0] : 0.0;
            double pivotZ = pivot != null && pivot.length >= 3 ? pivot[2] : 0.0;
            return AnimatedGroupPose.followerAimTarget(
                    yawDef.restYawDeg(), pivotX, pivotZ, aimHullX, aimHullZ, turretYaw);
        }
        return (float) net.minecraft.class_3532.method_15338(turretYaw + yawDef.restYawDeg());
    }
}
