package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.AnimatedGroupResolver;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.PartTransformResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

/**
 * Builds the set of module anchor points for a vehicle by combining a
 * {@link com.braberex.wtmc.blueprint.Blueprint} (which slots were used for
 * which part instance) with the resolved per-instance transforms from
 * {@link PartTransformResolver}.
 *
 * Module kinds by slot type:
 * <ul>
 *   <li><b>CREW</b> — {@code crew_seat} slot anchor where someone sits/works.
 *       KO when hit.</li>
 *   <li><b>ENGINE</b> — {@code engine} slot. Destroyed → immobile; may
 *       catch fire.</li>
 *   <li><b>AMMO</b> — {@code ammo_rack} slot. Hit may detonate, more likely
 *       the fuller it is.</li>
 *   <li><b>FUEL</b> — {@code fuel_tank} slot. Destroyed when hit; may catch
 *       fire.</li>
 * </ul>
 */
public final class ModuleMap {

    private ModuleMap() {}

    /** Type of module — drives the damage logic branch in {@link ModuleDamageLogic}. */
    public enum ModuleKind {
        CREW, ENGINE, AMMO, FUEL
    }

    /**
     * Module anchor point. {@code localPos} is the slot position transformed
     * through the owning part instance's transform.
     *
     * @param localPos   anchor position in vehicle-local blocks
     * @param radius     fallback sphere radius in blocks
     * @param crewRole   crew role name (only for CREW modules), else null
     * @param boxMin     lower module AABB corner, or null if the part mesh has
     *                   no {@code module_<slotId>} group
     * @param boxMax     upper module AABB corner; same nullability
     */
    public record Module(
            String key,
            ModuleKind kind,
            Vector3f localPos,
            float radius,
            String crewRole,
            Vector3f boxMin,
            Vector3f boxMax
    ) {
        /** Constructor for modules without an AABB. */
        public Module(String key, ModuleKind kind, Vector3f localPos,
                      float radius, String crewRole) {
            this(key, kind, localPos, radius, crewRole, null, null);
        }

        /** True when this module carries a real AABB instead of the sphere fallback. */
        public boolean hasBox() {
            return boxMin != null && boxMax != null;
        }
    }

    /** Fallback module sphere radius (blocks) per module kind. */
    public static final float CREW_RADIUS  = 0.4f;
    public static final float ENGINE_RADIUS = 0.6f;
    public static final float AMMO_RADIUS  = 0.5f;
    public static final float FUEL_RADIUS  = 0.5f;

    /** Mesh group name prefix for per-module AABBs. */
    public static final String MODULE_GROUP_PREFIX = "module_";

    /**
     * Returns one Module per usable blueprint module entry, in bp.modules() iteration order.
     * Entries are skipped without notice when the key has no '/', or when the node, its PartDef,
     * its transform, the slot or a known slot type is missing. A null bp or registry gives an
     * empty list.
     */
    public static List<Module> build(Blueprint bp, PartRegistry registry) {
        List<Module> out = new ArrayList<>();
        if (bp == null || registry == null) return out;
        Map<String, org.joml.Matrix4f> transforms = PartTransformResolver.resolve(bp, registry);
        for (var e : bp.modules().entrySet()) {
            String moduleKey = e.getKey();
            // Keys have the form "<nodeKey>/<slotId>". Splitting at the first '/' means nodeKey
            // never contains a slash, while slotId may.
            int slash = moduleKey.indexOf('/');
            if (slash < 0) continue;
            String nodeKey = moduleKey.substring(0, slash);
            String slotId  = moduleKey.substring(slash + 1);
            Blueprint.PartEntry nodeEntry = bp.parts().get(nodeKey);
            if (nodeEntry == null) continue;
            PartDef nodeDef = registry.resolve(nodeEntry.part());
            if (nodeDef == null) continue;
            org.joml.Matrix4f nodeTransform = transforms.get(nodeKey);
            // A node with no transform from PartTransformResolver has no position to anchor the
            // module, so it is dropped.
            if (nodeTransform == null) continue;

            PartDef.Slot slot = findSlot(nodeDef, slotId);
            if (slot == null) continue;
            // Slot types are matched exactly and case-sensitively. Any other slot type is not a
            // module.
            ModuleKind kind = switch (slot.type()) {
                case "crew_seat"  -> ModuleKind.CREW;
                case "engine"     -> ModuleKind.ENGINE;
                case "ammo_rack"  -> ModuleKind.AMMO;
                case "fuel_tank"  -> ModuleKind.FUEL;
                default           -> null;
            };
            if (kind == null) continue;
            // This switch is exhaustive over ModuleKind, so a new kind needs a radius here before
            // it compiles.
            float radius = switch (kind) {
                case CREW  -> CREW_RADIUS;
                case ENGINE -> ENGINE_RADIUS;
                case AMMO  -> AMMO_RADIUS;
                case FUEL  -> FUEL_RADIUS;
            };
            // The slot position is narrowed from double to float and transformed as a point, so
            // the node's translation applies.
            Vector3f pos = nodeTransform.transformPosition(toVec(slot.pos()), new Vector3f());
            // Only CREW modules keep a role. Other kinds get null even when their slot defines
            // one.
            String role = (kind == ModuleKind.CREW) ? slot.role() : null;
            Vector3f[] box = resolveModuleBox(nodeDef, registry, slotId, nodeTransform);
            // boxMin and boxMax are either both set or both null, which is what hasBox() relies
            // on.
            out.add(new Module(moduleKey, kind, pos, radius, role,
                    box == null ? null : box[0], box == null ? null : box[1]));
        }
        return out;
    }

    /**
     * AABB of a module's marker group transformed through the instance
     * transform, or {@code null} when the part has no mesh or no
     * {@code module_<slotId>} group in its mesh. Reads the group geometry via
     * {@link AnimatedGroupResolver}.
     */
    private static Vector3f[] resolveModuleBox(PartDef nodeDef,
                                               PartRegistry registry,
                                               String slotId,
                                               org.joml.Matrix4f nodeTransform) {
        com.braberex.wtmc.part.ObjMesh mesh = registry.getOrLoadMesh(nodeDef);
        if (mesh == null) return null;
        String groupName = MODULE_GROUP_PREFIX + slotId;
        // Checking for the group first lets a part without a module_<slotId> group fall back to
        // the sphere instead of calling unionAabb.
        if (com.braberex.wtmc.part.AnimatedGroupResolver
                .meshGroupsMatching(mesh.groups.keySet(), Set.of(groupName)).isEmpty()) {
            return null;
        }
        com.braberex.wtmc.part.ObjMesh.Aabb local =
                com.braberex.wtmc.part.AnimatedGroupResolver.unionAabb(mesh, groupName);
        // 8 corners in mesh-local space, transformed through the instance
        // matrix, then re-aggregated to an axis-aligned box.
        float[][] corners = {
                { local.minX, local.minY, local.minZ },
                { local.maxX, local.minY, local.minZ },
                { local.minX, local.maxY, local.minZ },
                { local.maxX, local.maxY, local.minZ },
                { local.minX, local.minY, local.maxZ },
                { local.maxX, local.minY, local.maxZ },
                { local.minX, local.maxY, local.maxZ },
                { local.maxX, local.maxY, local.maxZ },
        };
        // Seeding with infinities lets the first corner set both bounds. The result is the AABB of
        // the transformed box, which grows under rotation. Example: a 1×1 footprint turned 45°
        // about Y spans about 1.414 on X and on Z.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (float[] c : corners) {
            Vector3f w = nodeTransform.transformPosition(new Vector3f(c[0], c[1], c[2]),
                    new Vector3f());
            min.x = Math.min(min.x, w.x); min.y = Math.min(min.y, w.y); min.z = Math.min(min.z, w.z);
            max.x = Math.max(max.x, w.x); max.y = Math.max(max.y, w.y); max.z = Math.max(max.z, w.z);
        }
        return new Vector3f[] { min, max };
    }

    /**
     * The first slot with a matching id wins. Returns null when no slot matches.
     */
    private static PartDef.Slot findSlot(PartDef def, String slotId) {
        for (PartDef.Slot s : def.slots()) {
            if (s.id().equals(slotId)) return s;
        }
        return null;
    }

    /**
     * The array needs at least three elements; any beyond the third are ignored.
     */
    private static Vector3f toVec(double[] arr) {
        return new Vector3f((float) arr[0], (float) arr[1], (float) arr[2]);
    }
}
