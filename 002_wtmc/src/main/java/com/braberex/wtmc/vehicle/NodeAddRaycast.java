package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.combat.RayObb;
import com.braberex.wtmc.part.PartRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Player-aim raycast against a live {@link VehicleEntity}'s per-part OBBs.
 * Returns both the hit position and outward surface normal in the
 * <em>selected part's local frame</em>.
 */
public final class NodeAddRaycast {

    /** Maximum ray length from the player's eye. */
    private static final double REACH = 6.0;

    private NodeAddRaycast() {}

    /** A ray-hit result. Both vectors are in the <em>selected part's local
     *  frame</em>, i.e. the inverse of the part's resolved transform with
     *  the live turret yaw and gun pitch applied. */
    public record Hit(double[] localPos, double[] localDir) {}

    /**
     * Raycast the player's eye ray against the live vehicle's part OBBs
     * (filtered to the selected part) and return the hit position +
     * outward normal expressed in the selected part's local frame.
     *
     * @return null if the ray didn't hit the selected part's OBB within
     *         {@link #REACH}, the selector is unset, or no resolvable
     *         blueprint is available.
     */
    public static Hit raycast(VehicleEntity vehicle, PartRegistry registry,
                              String selectedNodeKey, class_1657 player) {
        // A null vehicle or an unset selector returns null before the player is touched. The key
        // must also exist in the blueprint because the OBBs and transforms below are looked up by
        // node key.
        if (vehicle == null || selectedNodeKey == null) return null;
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null || !bp.parts().containsKey(selectedNodeKey)) return null;

        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        // The tested segment runs from eye to end, so REACH bounds the hit distance only when look
        // has unit length.
        class_243 end = eye.method_1019(look.method_1021(REACH));

        // Bring the eye ray into the vehicle's local frame: subtract the
        // vehicle position and rotate by the vehicle yaw.
        Quaternionf invRot = new Quaternionf().rotateY(
                (float) Math.toRadians(vehicle.method_36454()));
        Vector3f origin = new Vector3f((float) vehicle.method_23317(),
                (float) vehicle.method_23318(),
                (float) vehicle.method_23321());
        // Subtracting the vehicle position before rotating makes the rotation pivot about the
        // vehicle origin rather than the world origin.
        Vector3f fromLocal = invRot.transform(new Vector3f(
                (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350)
                .sub(origin));
        Vector3f toLocal = invRot.transform(new Vector3f(
                (float) end.field_1352, (float) end.field_1351, (float) end.field_1350)
                .sub(origin));

        // The OBBs are rebuilt with the live turret yaw and gun pitch, so the hit test matches the
        // pose currently shown.
        List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(bp, registry,
                vehicle.getTurretYaw(), vehicle.getGunPitch());

        RayObb.Hit best = null;
        for (VehicleHitboxes.PartObb p : obbs) {
            // Only OBBs of the selected part count. If that part yields several, the nearest hit
            // wins.
            if (!selectedNodeKey.equals(p.nodeKey())) continue;
            RayObb.Hit h = RayObb.raycast(p, fromLocal, toLocal);
            if (h == null) continue;
            if (best == null || h.distance() < best.distance()) best = h;
        }
        if (best == null) return null;

        // Ray direction in the same vehicle-local frame as fromLocal/toLocal.
        Vector3f dirLocalRay = new Vector3f(toLocal).sub(fromLocal);
        // If eye and end coincide in float precision, the direction cannot be normalised and would
        // become NaN.
        if (dirLocalRay.lengthSquared() < 1e-12f) return null;
        // best.distance() is applied along this unit vector below, so it is read as a length in
        // vehicle-local units.
        dirLocalRay.normalize();

        // Hit position in vehicle-local frame.
        Vector3f hitPointRootLocal = new Vector3f(fromLocal).add(
                new Vector3f(dirLocalRay).mul((float) best.distance()));

        // Vehicle-local frame → selected-part-local frame via the inverse of
        // the part's resolved transform (turret yaw / gun pitch applied).
        Map<String, Matrix4f> transforms = VehicleHitboxes.resolveTransforms(bp, registry,
                vehicle.getTurretYaw(), vehicle.getGunPitch());
        // Transforms are resolved with the same turret yaw and gun pitch as the OBBs, so the hit
        // point and normal map into the same pose. A part with no resolved transform returns null.
        Matrix4f m = transforms.get(selectedNodeKey);
        if (m == null) return null;
        Matrix4f inv = new Matrix4f(m).invert();
        Vector3f localPos = inv.transformPosition(new Vector3f(hitPointRootLocal));
        // transformDirection drops the translation, so the normal is only rotated. It is
        // renormalised afterwards in case the inverse scales.
        Vector3f localDir = inv.transformDirection(new Vector3f(best.normal()));
        // A near-zero normal is returned unnormalised rather than turned into NaN.
        if (localDir.lengthSquared() > 1e-12f) localDir.normalize();
        return new Hit(
                new double[] { localPos.x, localPos.y, localPos.z },
                new double[] { localDir.x, localDir.y, localDir.z });
    }
}
