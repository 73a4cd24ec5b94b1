package com.braberex.wtmc.combat;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleHitboxes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ray-vs-vehicle sweep: finds the closest vehicle a projectile path enters.
 *
 * <h3>Two-phase test</h3>
 * <ol>
 *   <li><b>Loose entity query.</b> The segment's bounding box is inflated by a
 *       generous margin so that fast projectiles covering long distances per tick
 *       still discover every vehicle near their path.</li>
 *   <li><b>Per-part OBB test.</b> The path is tested against each installed
 *       {@link VehicleHitboxes.PartObb} in vehicle-local space, nearest box first,
 *       refined against the part's armor triangles where the mesh has them.</li>
 * </ol>
 *
 * <p>Never applies damage; callers pass the result to their own damage resolver.
 */
public final class VehicleSweep {

    /**
     * Inflation margins (blocks) of the entity query box. Together they make the
     * query loose enough that the vehicle discovery never depends on the tight
     * entity bounding box.
     */
    private static final double SWEEP_MARGIN = 6.0;
    /**
     * The two margins are added together at the query, giving 166 blocks on every side of the
     * segment's box.
     */
    private static final double LARGE_HULL_MARGIN = 160.0;

    /**
     * Static helpers only; never instantiated.
     */
    private VehicleSweep() {}

    /** Sweep result: the struck vehicle + the per-part metadata the resolver needs. */
    public record Hit(
        /** Struck vehicle. */
        VehicleEntity vehicle,
        /** Installed-part node hit. */
        String nodeKey,
        /** Distance from {@code from} to the hit point, world-space blocks. */
        double distance,
        /** World-space hit point. */
        class_243 worldPos,
        /** Hit surface's vehicle-local normal. */
        Vector3f localNormal,
        /** Resolved armor group; {@code null} ⇒ whole-part fallback. */
        String armorGroupName,
        /** Canonical face when {@code armorGroupName} is null. */
        String canonicalFace,
        /** Animated group of the struck box when {@code armorGroupName} is null. */
        String animatedGroupName
    ) {}

    /**
     * Returns the vehicle whose parts the segment {@code from → to} crosses
     * first, or {@code null} if no part is struck. {@code shooterVehicle} is
     * excluded (a vehicle can't shoot itself).
     */
    public static Hit sweep(class_1937 world, class_243 from, class_243 to,
                            class_1297 projectile, VehicleEntity shooterVehicle) {
        // Loose bound for entity discovery only — exact hit comes from OBBs.
        class_238 region = new class_238(from, to).method_1014(SWEEP_MARGIN + LARGE_HULL_MARGIN);
        // Running best over all vehicles. bestSq starts at infinity so the first hit always wins,
        // and later hits replace it only when strictly nearer.
        VehicleEntity best = null;
        String bestPartKey = null;
        class_243 bestPos = null;
        Vector3f bestNormal = null;
        String bestGroup = null;
        String bestCanon = null;
        String bestAnim = null;
        double bestSq = Double.POSITIVE_INFINITY;

        // The projectile itself is excluded from the query. The winner is chosen by distance, not
        // by list order.
        for (VehicleEntity v : world.method_8390(VehicleEntity.class, region,
                e -> e != projectile)) {
            // A vehicle that fails method_5805, is flagged by method_31481, or is being edited is
            // never hit.
            if (!v.method_5805() || v.method_31481() || v.isEditing()) continue;
            // The shooter is matched by method_5667 rather than by reference; a null shooter
            // excludes nothing.
            if (shooterVehicle != null && v.method_5667().equals(shooterVehicle.method_5667())) continue;
            Blueprint bp = v.getBlueprint();
            if (bp == null) continue;

            PartRegistry reg = WTMCMod.partRegistry();
            // Boxes are rebuilt on each sweep from the current turret yaw, gun pitch and smoothed
            // hull yaw, so they follow the pose at the time of the shot.
            List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(
                bp, reg,
                v.getTurretYaw(), v.getGunPitch(),
                v.advanceAndGetSmoothedYaw());
            // A blueprint that yields no boxes cannot be struck.
            if (obbs.isEmpty()) continue;

            // Each vehicle gets its own pair of local endpoints because every vehicle has its own
            // frame.
            Vector3f localFrom = worldToVehicleLocal(v, from);
            Vector3f localTo = worldToVehicleLocal(v, to);
            PerPartHit partHit = closestPartHit(bp, reg, obbs, localFrom, localTo,
                v.spentEraPlates());
            if (partHit == null) continue;
            // The local frame is only translated and rotated, so the local distance
            // equals the world distance along the same segment.
            double pathLength = from.method_1022(to);
            // Maps the local hit distance back onto the world segment as a fraction of its length.
            // Example: on a 20-block path, a hit 5 blocks along gives 0.25, a quarter of the way
            // from from to to. A zero-length path puts the hit at from.
            class_243 hitWorld = from.method_1019(to.method_1020(from)
                .method_1021(pathLength > 1e-09 ? partHit.distance() / pathLength : 0.0));
            // Squared distances avoid a root for every candidate; the root is taken once, for the
            // winner.
            double sq = from.method_1025(hitWorld);
            if (sq < bestSq) {
                bestSq = sq;
                best = v;
                bestPartKey = partHit.nodeKey();
                bestPos = hitWorld;
                bestNormal = partHit.localNormal();
                bestGroup = partHit.armorGroupName();
                bestCanon = partHit.canonicalFace();
                bestAnim = partHit.animatedGroupName();
            }
        }
        if (best == null) return null;
        return new Hit(best, bestPartKey, Math.sqrt(bestSq), bestPos, bestNormal,
            bestGroup, bestCanon, bestAnim);
    }

    /**
     * Fully-resolved per-part hit. {@link #armorGroupName} names the OBJ armor
     * group whose triangle was crossed; {@code null} means the hit fell back to
     * a canonical face of the struck box, with {@link #animatedGroupName} set to
     * that box's group. {@link #distance} is along the
     * {@code [localFrom, localTo]} line passed in.
     */
    record PerPartHit(
        String nodeKey, double distance, Vector3f localNormal,
        String armorGroupName, String canonicalFace, String animatedGroupName) {}

    static PerPartHit closestPartHit(
        Blueprint bp, PartRegistry reg, List<VehicleHitboxes.PartObb> obbs,
        Vector3f localFrom, Vector3f localTo) {
        // Overload for callers without ERA state: no plate is treated as spent.
        return closestPartHit(bp, reg, obbs, localFrom, localTo, java.util.Set.of());
    }

    static PerPartHit closestPartHit(
        Blueprint bp, PartRegistry reg, List<VehicleHitboxes.PartObb> obbs,
        Vector3f localFrom, Vector3f localTo,
        java.util.Set<EraStateCodec.Plate> spentEra) {

        // Every crossed box is collected first. Boxes can overlap, and the nearest box may have no
        // surface that counts as a hit.
        List<ObbCandidate> candidates = new ArrayList<>();
        for (VehicleHitboxes.PartObb obb : obbs) {
            RayObb.Hit hit = RayObb.raycast(obb, localFrom, localTo);
            if (hit != null) candidates.add(new ObbCandidate(obb, hit));
        }
        if (candidates.isEmpty()) return null;
        // Nearest box first; the nearest resolved surface wins (a box may hold another part inside it).
        candidates.sort(Comparator.comparingDouble(c -> c.hit().distance()));

        PerPartHit best = null;
        for (ObbCandidate candidate : candidates) {
            // A box entered beyond the best surface hit so far can't hold a nearer one.
            if (best != null && candidate.hit().distance() >= best.distance()) break;
            VehicleHitboxes.PartObb obb = candidate.obb();
            String nodeKey = obb.nodeKey();
            PartDef def = resolvePartDef(bp, reg, nodeKey);
            ObjMesh mesh = def == null ? null : reg.getOrLoadMesh(def);
            String boxGroup = obb.groupName();
            List<RayTriangle.ArmorTriangle> scoped =
                scopedArmorTriangles(mesh, def, boxGroup);
            // Spent ERA plates no longer count as armor surfaces.
            if (!spentEra.isEmpty() && !scoped.isEmpty()) {
                // A plate is identified by node key plus the triangle's armor group, so only that
                // part's plate drops out.
                scoped = scoped.stream()
                    .filter(t -> !spentEra.contains(
                        new EraStateCodec.Plate(nodeKey, t.groupName())))
                    .toList();
            }
            if (!scoped.isEmpty()) {
                // Move the ray into part space, test the armor triangles, and
                // carry the hit point and normal back into vehicle-local space.
                var xform = obb.transform();
                // Without a part transform the triangles are not tested, and the box fallback rule
                // below decides.
                if (xform != null) {
                    Matrix4f localToPart = new Matrix4f(xform).invert();
                    Vector3f partFrom = localToPart.transformPosition(new Vector3f(localFrom), new Vector3f());
                    Vector3f partTo = localToPart.transformPosition(new Vector3f(localTo), new Vector3f());
                    RayTriangle.Hit triangleHit = RayTriangle.raycastTriangles(scoped, partFrom, partTo);
                    if (triangleHit != null) {
                        // The triangle distance becomes a fraction of the part-space segment, and
                        // the point is carried back. The part transform may scale, so part-space
                        // distances can't be compared with box distances directly.
                        Vector3f partHitPoint = new Vector3f(partFrom)
                            .add(new Vector3f(partTo).sub(partFrom)
                                .mul((float) (triangleHit.distance() / partFrom.distance(partTo))));
                        Vector3f localHitPoint = xform.transformPosition(new Vector3f(partHitPoint),
                            new Vector3f());
                        // Recomputed in vehicle-local units so it compares with box hits and with
                        // the world mapping in sweep.
                        double localDistance = localFrom.distance(localHitPoint);
                        // Normalised again because a scaling transform changes the length of the
                        // direction.
                        Vector3f localNormal = xform.transformDirection(new Vector3f(triangleHit.normal()),
                            new Vector3f()).normalize();
                        if (best == null || localDistance < best.distance()) best = new PerPartHit(nodeKey,
                            localDistance, localNormal, triangleHit.groupName(), null, null);
                        continue;
                    }
                }
                // Armor triangles exist but none was crossed: only fall back to the
                // box when the mesh has other geometry to be hit.
                if (mesh == null || !mesh.hasNonJudgementGeometry()) continue;
            }
            // Whole-part hit: canonical face direction of the struck box.
            String canonical = ArmorResolver.canonicalFaceInObbFrame(
                candidate.hit().normal(), obb.axisX(), obb.axisY(), obb.axisZ());
            // The box-level distance and normal are already in vehicle-local space.
            best = new PerPartHit(nodeKey, candidate.hit().distance(), candidate.hit().normal(),
                null, canonical, boxGroup);
        }
        // Null when every crossed box was passed through without a hit.
        return best;
    }

    /**
     * Armor triangles of the part that belong to the struck box. For animated
     * parts, each armor group is scoped to its owning animated group (the
     * longest matching prefix); non-animated parts use all triangles, but only
     * for a box without a group name.
     */
    private static List<RayTriangle.ArmorTriangle> scopedArmorTriangles(
            ObjMesh mesh, PartDef def, String boxGroupName) {
        // With no mesh or no armor triangles the list is empty, and the caller treats the box
        // itself as the surface.
        if (mesh == null) return List.of();
        List<RayTriangle.ArmorTriangle> all = mesh.armorTriangles();
        if (all.isEmpty()) return List.of();
        java.util.Set<String> animated = def == null ? java.util.Set.of()
            : def.animatedGroups().keySet();
        if (animated.isEmpty()) {
            // Non-animated part: whole-part scope.
            return boxGroupName == null ? all : List.of();
        }
        List<RayTriangle.ArmorTriangle> scoped = new java.util.ArrayList<>();
        for (RayTriangle.ArmorTriangle t : all) {
            // Objects.equals lets triangles with no owning animated group match a box whose group
            // name is null.
            if (java.util.Objects.equals(
                    owningAnimatedGroup(t.groupName(), animated), boxGroupName)) {
                scoped.add(t);
            }
        }
        return scoped;
    }

    /** The best-match animated group owning an OBJ armor group, or {@code null}. */
    static String owningAnimatedGroup(String armorGroupName,
                                              java.util.Set<String> animatedGroups) {
        if (armorGroupName == null) return null;
        // The "armor_" prefix is dropped before matching, so "armor_turret" and "turret" both
        // match group "turret".
        String rest = armorGroupName.startsWith("armor_")
            ? armorGroupName.substring("armor_".length()) : armorGroupName;
        String best = null;
        for (String g : animatedGroups) {
            // Null or empty group names never own an armor group.
            if (g == null || g.isEmpty()) continue;
            // Matches the whole name, or a prefix ending at "_" or ".", so "turret" does not claim
            // "turretbase". The longest match wins. Example: with groups turret and turret_gun,
            // "armor_turret_gun_mantlet" goes to turret_gun.
            if ((rest.equals(g) || rest.startsWith(g + "_") || rest.startsWith(g + ".")) &&
                (best == null || g.length() > best.length())) {
                best = g;
            }
        }
        return best;
    }

    /** A part box crossed by the ray, with its box-level hit. */
    private record ObbCandidate(VehicleHitboxes.PartObb obb, RayObb.Hit hit) {}

    /** Resolves the PartDef behind a nodeKey, or {@code null} if the node is unknown. */
    private static PartDef resolvePartDef(Blueprint bp, PartRegistry reg, String nodeKey) {
        // An unknown node gives null. The mesh is then null and the box becomes a whole-part hit.
        var entry = bp.parts().get(nodeKey);
        if (entry == null) return null;
        return reg.resolve(entry.part());
    }

    /**
     * Transform the given world-position into the local (vehicle-origin,
     * hull-aligned) space the part boxes live in.
     */
    private static Vector3f worldToVehicleLocal(VehicleEntity v, class_243 worldPos) {
        // Subtracts in double before casting to float, so large world coordinates keep precision
        // in the small vehicle-relative offset.
        Vector3f p = new Vector3f(
            (float) (worldPos.field_1352 - v.method_23317()),
            (float) (worldPos.field_1351 - v.method_23318()),
            (float) (worldPos.field_1350 - v.method_23321()));
        // Then undoes the hull yaw, given in degrees by method_36454. Turret and gun angles stay
        // in the boxes.
        return rotateYawInverse(p, v.method_36454());
    }

    /**
     * Maps a world-space point into the vehicle-origin, hull-aligned frame the
     * part geometry lives in.
     */
    public static Vector3f worldPointToVehicleLocal(VehicleEntity v, class_243 worldPos) {
        return worldToVehicleLocal(v, worldPos);
    }

    /** Forward hull-yaw rotation ({@code local → world-relative}). */
    public static Vector3f rotateYawForward(Vector3f p, float yawDeg) {
        // Same matrix as rotateYawInverse with the angle negated, so forward(inverse(p, y), y)
        // returns p up to float rounding. Example at yaw 90: inverse maps (1,0,0) to (0,0,-1), and
        // forward maps it back.
        float yaw = (float) Math.toRadians(-yawDeg);
        float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
        return new Vector3f(
            p.x * c + p.z * s,
            p.y,
            -p.x * s + p.z * c);
    }

    /** Inverse hull-yaw rotation ({@code world-relative → local}). */
    public static Vector3f rotateYawInverse(Vector3f p, float yawDeg) {
        // Rotates about the vertical axis only; y is unchanged.
        float yaw = (float) Math.toRadians(yawDeg);
        float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
        return new Vector3f(
            p.x * c + p.z * s,
            p.y,
            -p.x * s + p.z * c);
    }

}
