package com.braberex.wtmc.combat;

import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.minecraft.class_3532;

/**
 * Decides whether a gun mount is currently pointed close enough at its
 * target to be allowed to fire.
 *
 * <p>Yaw: the smoothed yaw of the muzzle's yaw ancestor must be within
 * {@link #YAW_TOLERANCE_DEG} of the desired yaw. Pitch: the desired gun
 * pitch must be reachable within the gun's traverse limits, up to
 * {@link #PITCH_TOLERANCE_DEG}.
 */
public final class MountAimGate {

    /** Yaw acceptance band (absolute delta in degrees) around the desired yaw. */
    public static final float YAW_TOLERANCE_DEG = 6f;

    /**
     * Pitch acceptance band (absolute delta in degrees) between the desired
     * pitch and the nearest pitch inside the gun's traverse limits.
     */
    public static final float PITCH_TOLERANCE_DEG = 5f;

    private MountAimGate() {}

    /**
     * Returns {@code true} when the muzzle whose group is {@code muzzleGroup}
     * is on target. Returns {@code true} as well when any argument is null or
     * the muzzle group is not an animated group of the hull.
     */
    public static boolean isOnTarget(VehicleEntity vehicle, PartDef hullDef,
                                     String muzzleGroup) {
        // Missing input counts as on target, so incomplete data never blocks firing.
        if (vehicle == null || hullDef == null || muzzleGroup == null) return true;
        var groups = hullDef.animatedGroups();

        PartDef.AnimatedGroupDef gun = groups.get(muzzleGroup);
        if (gun == null) return true;

        // ── Yaw ────────────────────────────────────────────────────────
        var yawKey = AnimatedGroupPose.yawAncestorOf(groups, muzzleGroup);
        // A muzzle with no yaw ancestor skips the yaw check completely.
        if (yawKey.isPresent()) {
            var anc = groups.get(yawKey.get());
            float desiredWorldYaw = (float) class_3532.method_15338(
                    vehicle.getTurretYaw() + anc.restYawDeg());
            Float smoothed = vehicle.advanceAndGetSmoothedYaw().get(yawKey.get());
            float actualWorldYaw;
            if (smoothed != null) {
                actualWorldYaw = smoothed;
            } else {
                // No smoothed pose yet: assume the desired yaw clamped to the traverse limits.
                actualWorldYaw = desiredWorldYaw;
                // Without traverse limits, the assumed yaw equals the desired yaw, so the yaw
                // check passes.
                if (anc.hasTraverse()) {
                    actualWorldYaw = Math.max(anc.traverseMin().floatValue(),
                            Math.min(anc.traverseMax().floatValue(), actualWorldYaw));
                }
            }
            // The firing gate closes once the absolute method_15393 result exceeds
            // YAW_TOLERANCE_DEG (6°).
            if (Math.abs(class_3532.method_15393(desiredWorldYaw - actualWorldYaw))
                    > YAW_TOLERANCE_DEG) {
                return false;
            }
        }

        // ── Pitch: barrel-only ─────────────────────────────────────────
        if ("pitch".equals(gun.kind()) && gun.hasTraverse()) {
            float desiredPitch = vehicle.getGunPitch();
            float reachablePitch = Math.max(gun.traverseMin().floatValue(),
                    Math.min(gun.traverseMax().floatValue(), desiredPitch));
            if (Math.abs(desiredPitch - reachablePitch) > PITCH_TOLERANCE_DEG) {
                return false;
            }
        }
        return true;
    }
}
