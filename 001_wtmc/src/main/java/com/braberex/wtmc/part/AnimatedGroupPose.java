package com.braberex.wtmc.part;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified animated-group pose evaluator.
 *
 * <p>Given the part's {@link PartDef.AnimatedGroupDef} map, the turret yaw / gun pitch and
 * optional per-group yaw overrides, this computes one world transform matrix per group:
 * {@code world(g) = world(parent(g)) * local(g)}, with an implicit identity parent at the root.
 *
 * <p>Rotation about a pivot {@code P} by angle {@code θ} around axis {@code a}:
 * {@code T(P) · R(a,θ) · T(-P)}.
 */
public final class AnimatedGroupPose {

    private static final Logger LOG = LoggerFactory.getLogger("wtmc/AnimatedGroupPose");

    private AnimatedGroupPose() {}

    /**
     * Compute the per-group world transform map without yaw overrides.
     *
     * @return group key → world transform matrix; empty map if {@code groups == null || isEmpty}.
     */
    public static Map<String, Matrix4f> compute(Map<String, PartDef.AnimatedGroupDef> groups,
                                                float turretYawDeg, float gunPitchDeg) {
        return compute(groups, turretYawDeg, gunPitchDeg, Map.of());
    }

    /**
     * Compute the per-group world transform map; {@code smoothedYawOverrides} replaces the angle of
     * the named yaw groups.
     *
     * @return group key → world transform matrix; empty map if {@code groups == null || isEmpty}.
     */
    public static Map<String, Matrix4f> compute(Map<String, PartDef.AnimatedGroupDef> groups,
                                                float turretYawDeg, float gunPitchDeg,
                                                Map<String, Float> smoothedYawOverrides) {
        // Null or empty input returns an immutable empty map.
        if (groups == null || groups.isEmpty()) return Map.of();

        // Both primaries are derived from the primary muzzle group. With no muzzle group, both are
        // empty and no group takes the raw turret yaw.
        Optional<String> primaryPitch = primaryPitchGroup(groups);
        Optional<String> primaryYaw = primaryYawGroup(groups);

        // Per-group angles; later writes override earlier ones.
        Map<String, Float> angles = new LinkedHashMap<>();
        // Every group starts at 0, so groups not driven below stay at rest. Examples are yaw
        // groups without aimFollow and nested pitch groups. An angle of 0 also skips the rotation
        // in localRotation.
        for (String key : groups.keySet()) angles.put(key, 0f);

        // The primary yaw group takes the turret yaw directly.
        if (primaryYaw.isPresent()) {
            angles.put(primaryYaw.get(), turretYawDeg);
        }
        // Other aim-following yaw groups follow the turret yaw offset by their rest yaw.
        for (var e : groups.entrySet()) {
            PartDef.AnimatedGroupDef def = e.getValue();
            if (!"yaw".equals(def.kind())) continue;
            if (!def.aimFollow()) continue;
            // The primary yaw keeps the raw turret yaw, with no rest offset and no traverse clamp.
            if (primaryYaw.isPresent() && primaryYaw.get().equals(e.getKey())) continue;
            // Example: turret yaw 170 and rest yaw 30 give 200, which wraps to -160 before
            // clamping.
            float angle = (float) wrapDegrees(turretYawDeg + def.restYawDeg());
            if (def.hasTraverse()) {
                angle = Math.max(def.traverseMin().floatValue(), Math.min(def.traverseMax().floatValue(), angle));
            }
            angles.put(e.getKey(), angle);
        }
        // Outermost pitch groups take the gun pitch.
        for (var e : groups.entrySet()) {
            if (!"pitch".equals(e.getValue().kind())) continue;
            // Only the outermost pitch group in a chain takes the gun pitch, so pitch is not
            // applied twice through the parent matrix.
            if (hasAncestorOfKind(groups, e.getKey(), "pitch")) continue;
            float angle = gunPitchDeg;
            if (e.getValue().hasTraverse()) {
                angle = Math.max(e.getValue().traverseMin().floatValue(),
                        Math.min(e.getValue().traverseMax().floatValue(), angle));
            }
            angles.put(e.getKey(), angle);
        }
        // Smoothed caller yaw wins over the derived yaw; only applied to yaw groups.
        if (smoothedYawOverrides != null && !smoothedYawOverrides.isEmpty()) {
            // Overrides for unknown or non-yaw keys are ignored. An override can also replace the
            // primary yaw, and it is never clamped.
            for (var e : smoothedYawOverrides.entrySet()) {
                PartDef.AnimatedGroupDef def = groups.get(e.getKey());
                if (def == null) continue;
                if (!"yaw".equals(def.kind())) continue;
                angles.put(e.getKey(), e.getValue());
            }
        }
        // The primary pitch group takes the unclamped gun pitch.
        if (primaryPitch.isPresent() && !hasAncestorOfKind(groups, primaryPitch.get(), "pitch")) {
            angles.put(primaryPitch.get(), gunPitchDeg);
        }

        // Top-down matrix resolution (per-call memo + cycle detection)
        Map<String, Matrix4f> memo = new LinkedHashMap<>();
        Set<String> inProgress = new HashSet<>();
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        // The memo is shared across all keys, so each chain is resolved once. The result keeps the
        // iteration order of groups.
        for (String key : groups.keySet()) {
            result.put(key, resolveWorld(key, groups, angles, memo, inProgress));
        }
        return result;
    }

    /**
     * {@code world(g) = world(parent(g)) * local(g)}; a root group (parent == null) has an implicit identity parent.
     * Unknown groups and parent cycles resolve to identity.
     */
    private static Matrix4f resolveWorld(String key, Map<String, PartDef.AnimatedGroupDef> groups,
                                         Map<String, Float> angles, Map<String, Matrix4f> memo,
                                         Set<String> inProgress) {
        Matrix4f cached = memo.get(key);
        if (cached != null) return cached;

        PartDef.AnimatedGroupDef def = groups.get(key);
        // A parent key missing from groups resolves to identity, so its children behave like
        // roots.
        if (def == null) {
            Matrix4f ident = new Matrix4f();
            memo.put(key, ident);
            return ident;
        }
        // Re-entering a key that is still in progress means a parent cycle. That member gets
        // identity, and the memo stops further recursion.
        if (!inProgress.add(key)) {
            LOG.warn("[wtmc] AnimatedGroupPose: circular animated_groups parent chain detected at '{}' " +
                    "(PartDefParser should have rejected this at load time, E012) -- treating as identity", key);
            Matrix4f ident = new Matrix4f();
            memo.put(key, ident);
            inProgress.remove(key);
            return ident;
        }

        Matrix4f local = localRotation(def, angles.getOrDefault(key, 0f));
        double[] ofs = def.offset();
        if (ofs != null && ofs.length >= 3) {
            Matrix4f translation = new Matrix4f().translate((float) ofs[0], (float) ofs[1], (float) ofs[2]);
            // The offset is applied outside the pivot rotation: local = T(offset) · T(P) · R ·
            // T(-P). An offset with fewer than three values is ignored.
            local = translation.mul(local);
        }
        String parent = def.parent();
        Matrix4f world;
        if (parent == null) {
            world = local; // implicit identity parent at the root
        } else {
            Matrix4f parentWorld = resolveWorld(parent, groups, angles, memo, inProgress);
            // Copy first, because mul modifies in place and parentWorld is the memoized matrix
            // shared with siblings.
            world = new Matrix4f(parentWorld).mul(local);
        }
        inProgress.remove(key);
        memo.put(key, world);
        return world;
    }

    /**
     * Local rotation matrix for a group: T(P) · R(a,θ) · T(-P) about its pivot, with the axis X mirrored.
     * The rotation is skipped when {@code angleDeg == 0}.
     */
    private static Matrix4f localRotation(PartDef.AnimatedGroupDef def, float angleDeg) {
        // pivot and axis must each hold at least three values; neither is checked here.
        double[] pivot = def.pivot();
        double[] axis = def.axis();
        float px = (float) pivot[0], py = (float) pivot[1], pz = (float) pivot[2];
        Matrix4f m = new Matrix4f().translate(px, py, pz);
        if (angleDeg != 0f) {
            // The X component of the axis is negated. A zero axis normalizes to NaN.
            Vector3f a = new Vector3f((float) -axis[0], (float) axis[1], (float) axis[2]).normalize();
            m.rotate((float) Math.toRadians(angleDeg), a);
        }
        m.translate(-px, -py, -pz);
        return m;
    }

    // ---- primary group lookup ----

    /**
     * Primary muzzle group: among groups with a muzzle, prefers one whose yaw ancestor does not follow the aim;
     * ties are broken by the smallest key.
     */
    public static Optional<String> primaryMuzzleGroup(Map<String, PartDef.AnimatedGroupDef> groups) {
        if (groups == null || groups.isEmpty()) return Optional.empty();
        String best = null;
        boolean bestPreferred = false;
        // A muzzle group under a yaw group without aimFollow beats one that is not. Equal
        // candidates go to the smallest key by String.compareTo, so map order does not matter.
        for (var e : groups.entrySet()) {
            if (!e.getValue().hasMuzzle()) continue;
            Optional<String> yawAncestor = firstAncestorOfKind(groups, e.getKey(), "yaw");
            // A muzzle group with no yaw ancestor counts as not preferred.
            boolean preferred = yawAncestor.map(y -> !groups.get(y).aimFollow()).orElse(false);
            boolean better = best == null
                    || (preferred && !bestPreferred)
                    || (preferred == bestPreferred && e.getKey().compareTo(best) < 0);
            if (better) {
                best = e.getKey();
                bestPreferred = preferred;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Nearest pitch group at or above the primary muzzle group (none → empty). */
    public static Optional<String> primaryPitchGroup(Map<String, PartDef.AnimatedGroupDef> groups) {
        return firstAncestorOfKind(groups, primaryMuzzleGroup(groups).orElse(null), "pitch");
    }

    /** Nearest yaw group at or above {@code startGroup}. */
    public static Optional<String> yawAncestorOf(Map<String, PartDef.AnimatedGroupDef> groups, String startGroup) {
        return firstAncestorOfKind(groups, startGroup, "yaw");
    }

    /**
     * Horizontal rest forward direction of a muzzle group, rotated by the rest yaw of its yaw ancestor
     * (no yaw ancestor → +Z).
     */
    public static Vector3f restForward(Map<String, PartDef.AnimatedGroupDef> groups, String muzzleGroupKey) {
        double rest = yawAncestorOf(groups, muzzleGroupKey)
                .map(k -> groups.get(k).restYawDeg()).orElse(0.0);
        double r = Math.toRadians(rest);
        // Example: rest 0 gives (0, 0, 1), and rest 90 gives (-1, 0, 0).
        return new Vector3f((float) -Math.sin(r), 0f, (float) Math.cos(r));
    }

    /** Nearest yaw group at or above the primary muzzle group. */
    public static Optional<String> primaryYawGroup(Map<String, PartDef.AnimatedGroupDef> groups) {
        return firstAncestorOfKind(groups, primaryMuzzleGroup(groups).orElse(null), "yaw");
    }

    /** Whether the parent chain of a group (excluding itself) contains a group of the given kind. */
    private static boolean hasAncestorOfKind(Map<String, PartDef.AnimatedGroupDef> groups,
                                             String groupName, String kind) {
        PartDef.AnimatedGroupDef def = groups.get(groupName);
        // The walk starts from the parent, so the group itself never counts.
        return def != null && firstAncestorOfKind(groups, def.parent(), kind).isPresent();
    }

    /**
     * Walks up the parent chain starting at (and including) {@code startGroup} and returns the first
     * group key of the given kind. The visited list guards against cycles.
     */
    private static Optional<String> firstAncestorOfKind(Map<String, PartDef.AnimatedGroupDef> groups,
                                                       String startGroup, String kind) {
        if (startGroup == null) return Optional.empty();
        List<String> visited = new ArrayList<>();
        String current = startGroup;
        // Stops at the first repeated key, so a cycle without the wanted kind returns empty. An
        // unknown key also returns empty.
        while (current != null && !visited.contains(current)) {
            visited.add(current);
            PartDef.AnimatedGroupDef def = groups.get(current);
            if (def == null) return Optional.empty();
            if (kind.equals(def.kind())) return Optional.of(current);
            current = def.parent();
        }
        return Optional.empty();
    }

    /**
     * Target yaw for an aim-following group.
     * <dl>
     *   <dt>Aim point available ({@code aimHullX/Z} not NaN)</dt>
     *   <dd>Bearing from the pivot to the aim point, θ = atan2(-Δx, Δz); the result is restYawDeg - bearing.</dd>
     *   <dt>No aim point</dt>
     *   <dd>channelDeg + restYawDeg.</dd>
     * </dl>
     */
    public static float followerAimTarget(double restYawDeg, double pivotX, double pivotZ,
                                          float aimHullX, float aimHullZ, float channelDeg) {
        if (Float.isNaN(aimHullX) || Float.isNaN(aimHullZ)) {
            return (float) wrapDegrees(channelDeg + restYawDeg);
        }
        // Example: pivot (0, 0) and aim (-1, 1) give atan2(1, 1) = 45. With rest 0, the target is
        // -45.
        double bearing = Math.toDegrees(Math.atan2(-(aimHullX - pivotX), aimHullZ - pivotZ));
        return (float) wrapDegrees(restYawDeg - bearing);
    }

    private static double wrapDegrees(double deg) {
        // The result lies in [-180, 180). Examples: 200 → -160, -190 → 170, 540 → -180.
        double d = deg % 360d;
        if (d >= 180d) d -= 360d;
        if (d < -180d) d += 360d;
        return d;
    }
}
