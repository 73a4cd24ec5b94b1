package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stateless mass and centre-of-gravity computation from a {@link Blueprint}.
 *
 * <p>Resolves part transforms via {@link PartTransformResolver} and accumulates
 * mass-weighted positions. Parts without a resolved definition or transform are
 * skipped. Modules contribute at their slot's position on the owning part.
 */
public final class VehicleStatsLite {

    private final double totalMassKg;
    private final Vector3f centerOfGravity;
    private final int partCount;
    private final int moduleCount;

    private VehicleStatsLite(double totalMassKg, Vector3f centerOfGravity, int partCount, int moduleCount) {
        this.totalMassKg = totalMassKg;
        this.centerOfGravity = centerOfGravity;
        this.partCount = partCount;
        this.moduleCount = moduleCount;
    }

    public double totalMassKg() { return totalMassKg; }
    /**
     * A copy is returned so callers cannot change the stored centre.
     */
    public Vector3f centerOfGravity() { return new Vector3f(centerOfGravity); }
    public int partCount() { return partCount; }
    public int moduleCount() { return moduleCount; }

    /**
     * Compute lite stats for the given blueprint.
     *
     * @param bp        the blueprint (may be null → zero stats)
     * @param registry  the part registry (may be null → no parts or modules resolved)
     */
    public static VehicleStatsLite compute(Blueprint bp, PartRegistry registry) {
        if (bp == null) {
            return new VehicleStatsLite(0, new Vector3f(0, 0, 0), 0, 0);
        }

        // Transforms are resolved even with a null registry. Parts are then skipped below because
        // no def resolves.
        Map<String, Matrix4f> transforms = PartTransformResolver.resolve(bp, registry);

        double totalMass = 0;
        // Sums are kept in double and only narrowed to float for the final centre, which limits
        // rounding across many parts.
        double sumX = 0, sumY = 0, sumZ = 0;

        // Accumulate mass + weighted position for every resolved part.
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            PartDef def = registry == null ? null : registry.resolve(e.getValue().part());
            if (def == null) continue;

            Matrix4f mat = transforms.get(nodeKey);
            if (mat == null) continue;

            double m = def.massKg();
            // The part origin is used as its mass point; the mesh shape does not shift the centre.
            Vector3f pos = mat.transformPosition(new Vector3f(0, 0, 0));

            totalMass += m;
            sumX += pos.x * m;
            sumY += pos.y * m;
            sumZ += pos.z * m;
        }

        // Modules contribute at their slot positions.
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            String slotKey = e.getKey();
            // Keys are "ownerNode/slotId" split at the first slash. The slot id keeps any further
            // slashes.
            int slash = slotKey.indexOf('/');
            if (slash < 0) continue; // invalid key — skip

            String ownerNodeKey = slotKey.substring(0, slash);
            String slotId = slotKey.substring(slash + 1);

            PartDef moduleDef = registry == null ? null : registry.resolve(e.getValue().module());
            if (moduleDef == null) continue;

            // Find the owner part def to get the slot position.
            Blueprint.PartEntry ownerEntry = bp.parts().get(ownerNodeKey);
            if (ownerEntry == null) continue;
            // The registry cannot be null here because a null registry already skipped this module
            // at the moduleDef check.
            PartDef ownerDef = registry.resolve(ownerEntry.part());
            if (ownerDef == null) continue;

            Matrix4f ownerMat = transforms.get(ownerNodeKey);
            if (ownerMat == null) continue;

            PartDef.Slot slot = findSlotById(ownerDef, slotId);
            if (slot == null) continue;

            double m = moduleDef.massKg();
            double[] slotPos = slot.pos();
            Vector3f worldPos = ownerMat.transformPosition(new Vector3f((float) slotPos[0], (float) slotPos[1], (float) slotPos[2]));

            // Example: a 1000 kg part at x = 0 and a 500 kg module at x = 3 put the centre at x =
            // 1.
            totalMass += m;
            sumX += worldPos.x * m;
            sumY += worldPos.y * m;
            sumZ += worldPos.z * m;
        }

        Vector3f cog;
        // With no resolved mass the centre is the origin rather than a division by zero.
        if (totalMass > 0) {
            cog = new Vector3f(
                (float) (sumX / totalMass),
                (float) (sumY / totalMass),
                (float) (sumZ / totalMass));
        } else {
            cog = new Vector3f(0, 0, 0);
        }

        // The counts include entries skipped for missing defs, transforms or slots, so they can
        // exceed what contributed mass.
        return new VehicleStatsLite(totalMass, cog, bp.parts().size(), bp.modules().size());
    }

    private static PartDef.Slot findSlotById(PartDef def, String id) {
        for (PartDef.Slot s : def.slots()) {
            if (id.equals(s.id())) return s;
        }
        return null;
    }
}
