package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.Locale;

import net.minecraft.class_3532;

import org.joml.Vector3f;

/** Pure radar/search-cone rules. */
public final class RadarSystem {
    /** Passive search range. */
    public static final float SEARCH_RANGE_BLOCKS = 256f;
    /** Lock acquisition range. Narrower than search range. */
    public static final float LOCK_RANGE_BLOCKS = 192f;
    /** One-sided radar cone. Full cone is 120°, yielding -60° … +60°. */
    public static final float SEARCH_HALF_ANGLE_DEG = 60f;

    private RadarSystem() {}

    /** True when the blueprint has at least one radio slot marked as radar. */
    public static boolean hasRadar(Blueprint blueprint, PartRegistry registry) {
        // Without blueprint or registry data, a vehicle counts as having no radar.
        if (blueprint == null || registry == null) return false;
        for (Blueprint.PartEntry entry : blueprint.parts().values()) {
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            // The tag is matched case-insensitively, but it only counts through a slot whose type
            // is exactly "radio".
            boolean taggedRadar = def.tags().stream().anyMatch("radar"::equalsIgnoreCase);
            for (PartDef.Slot slot : def.slots()) {
                if (!"radio".equals(slot.type())) continue;
                // A radio slot qualifies if its part is tagged radar or its id contains "radar" in
                // any case.
                if (taggedRadar || slot.id().toLowerCase(Locale.ROOT).contains("radar")) return true;
            }
        }
        return false;
    }

    /** Search-cone contact test around the vehicle/turret forward vector. */
    public static boolean isSearchContact(Vector3f ownerPos, Vector3f forward, Vector3f targetPos) {
        if (ownerPos == null || forward == null || targetPos == null) return false;
        Vector3f delta = new Vector3f(targetPos).sub(ownerPos);
        float dist = delta.length();
        // Search range is 256 blocks, wider than the 192-block lock range.
        if (dist <= 1e-4f || dist > SEARCH_RANGE_BLOCKS) return false;
        Vector3f dir = delta.mul(1f / dist);
        Vector3f fwd = new Vector3f(forward);
        if (fwd.lengthSquared() < 1e-12f) return false;
        fwd.normalize();
        float dot = dir.dot(fwd);
        // A 60° half-angle means dot ≥ 0.5.
        return dot >= Math.cos(Math.toRadians(SEARCH_HALF_ANGLE_DEG));
    }

    /** Unit forward vector for the Minecraft body convention: yaw 0° → +Z, yaw +90° → -X. */
    public static Vector3f forwardDirection(float vehicleYawDeg, float bodyPitchDeg) {
        double yaw = Math.toRadians(vehicleYawDeg);
        double pitch = Math.toRadians(bodyPitchDeg);
        double cosPitch = Math.cos(pitch);
        // For example, yaw 90 at pitch 0 gives (-1, 0, 0), and yaw 0 gives (0, 0, 1).
        return new Vector3f(
                (float) (-Math.sin(yaw) * cosPitch),
                (float) Math.sin(pitch),
                (float) (Math.cos(yaw) * cosPitch));
    }

    /** Signed horizontal relative bearing toward a target, -180..180, zero = front. */
    public static float relativeBearingDegrees(float vehicleYawDeg, double deltaX, double deltaZ) {
        // This uses the same heading convention as forwardDirection. Delta (-1, 0) gives 90°
        // before the vehicle yaw is subtracted.
        double target = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
        return net.minecraft.class_3532.method_15393((float) (target - vehicleYawDeg));
    }
}
