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
 * Computes a world-space transform per named {@code animated_group} from
 * the turret yaw and gun pitch.
 *
 * <p>An animated group rotates about its own {@code pivot}/{@code axis}.
 * Composition follows the group's parent chain:
 * {@code world = parent_world · T(offset) · T(+p) · R(axis, angle) · T(-p)}.
 * For angle 0 the group sits at its rest location (parent chain + offset).
 *
 * <p>The X component of the axis is negated before the rotation is built.
 */
public final class AnimatedGroupPose {

    private static final Logger LOG = LoggerFactory.getLogger("wtmc/AnimatedGroupPose");

    private AnimatedGroupPose() {}

    /**
     * World transform per group name, with no yaw overrides.
     *
     * @param groups        name → def
     * @param turretYawDeg  yaw applied to the primary yaw group and to
     *                      {@code aim_follow} yaw groups
     * @param gunPitchDeg   pitch applied to every {@code kind=pitch} group
     */
    public static Map<String, Matrix4f> compute(
            Map<String, PartDef.AnimatedGroupDef> groups,
            float turretYawDeg,
            float gunPitchDeg
    ) {
        return compute(groups, turretYawDeg, gunPitchDeg, Map.of());
    }

    /**
     * World transform per group name.
     *
     * @param groups              name → def
     * @param turretYawDeg        yaw applied to the primary yaw group and to
     *                            {@code aim_follow} yaw groups (unless
     *                            {@code smoothedYawOverrides} names them)
     * @param gunPitchDeg         pitch applied to every {@code kind=pitch}
     *                            group, clamped to its traverse range if any
     * @param smoothedYawOverrides per-yaw-group angle overrides; a named yaw
     *                            group uses its override angle. May be empty.
     */
    public static Map<String, Matrix4f> compute(
            Map<String, PartDef.AnimatedGroupDef> groups,
            float turretYawDeg,
            float gunPitchDeg,
            Map<String, Float> smoothedYawOverrides
    ) {
        if (groups == null || groups.isEmpty()) {
            return Map.of();
        }
        // Resolve the single primary (muzzle-bearing) chain so only its
        // ancestors take the live angles directly.
        Optional<String> primaryGun = primaryPitchGroup(groups);
        Optional<String> primaryYaw = primaryYawGroup(groups);

        // Every group starts at angle 0, so a group that none of the rules below touches stays at
        // its rest pose.
        Map<String, Float> angles = new LinkedHashMap<>();
        for (String name : groups.keySet()) {
            angles.put(name, 0.0f);
        }
        // The primary yaw ancestor takes the live yaw angle.
        if (primaryYaw.isPresent()) {
            // The primary yaw group takes the raw turret yaw, with no rest-yaw offset, no wrap and
            // no traverse clamp; the aim_follow loop below skips it.
            angles.put(primaryYaw.get(), turretYawDeg);
        }
        // Other yaw groups with aim_follow follow the turret yaw offset by
        // their rest yaw; aim_follow=false groups keep angle 0.
        for (var e : groups.entrySet()) {
            PartDef.AnimatedGroupDef def = e.getValue();
            if (!"yaw".equals(def.kind()) || !def.aimFollow()) {
                continue;
            }
            if (primaryYaw.isPresent() && primaryYaw.get().equals(e.getKey())) {
                continue; // already the primary
            }
            // Example: turret 170° plus rest 30° gives 200°, which wraps to -160° before any
            // clamp.
            float angle = (float) wrapDegrees(turretYawDeg + def.restYawDeg());
            if (def.hasTraverse()) {
                angle = Math.max(def.traverseMin().floatValue(),
                        Math.min(def.traverseMax().floatValue(), angle));
            }
            angles.put(e.getKey(), angle);
        }
        // Every pitch group takes the live pitch, clamped to its declared
        // traverse range when one is declared; otherwise unclamped.
        for (var e : groups.entrySet()) {
            if (!"pitch".equals(e.getValue().kind())) continue;
            float angle = gunPitchDeg;
            if (e.getValue().hasTraverse()) {
                angle = Math.max(e.getValue().traverseMin().floatValue(),
                        Math.min(e.getValue().traverseMax().floatValue(), angle));
            }
            angles.put(e.getKey(), angle);
        }
        // Smoothed per-yaw-group angles win over the values above. Only
        // known yaw groups are honored; anything else is ignored.
        if (smoothedYawOverrides != null && !smoothedYawOverrides.isEmpty()) {
            // Runs after the aim_follow and primary-yaw steps, so an override also replaces the
            // primary yaw group's live angle. Overrides never reach pitch groups.
            for (var e : smoothedYawOverrides.entrySet()) {
                PartDef.AnimatedGroupDef def = groups.get(e.getKey());
                if (def != null && "yaw".equals(def.kind())) {
                    angles.put(e.getKey(), e.getValue());
                }
            }
        }
        // The primary pitch group takes the raw gun pitch, set last.
        if (primaryGun.isPresent()) {
            // Set after the clamping loop, so the primary pitch group gets gunPitchDeg unclamped,
            // even when it declares a traverse range.
            angles.put(primaryGun.get(), gunPitchDeg);
        }
        Map<String, Matrix4f> memo = new LinkedHashMap<>();
        // Groups currently on the resolution path (root to here). Siblings
        // sharing one parent are resolved via the memo and do not trip the
        // cycle guard; only a real parent cycle revisits a group on the path.
        Set<String> inProgress = new HashSet<>();
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        // The memo is shared across the loop, so each group is resolved once even when many
        // children share a parent.
        for (String name : groups.keySet()) {
            result.put(name, resolveWorld(name, groups, angles, memo, inProgress));
        }
        return result;
    }

    /**
     * Resolves one group's world transform: parent's world (or identity at
     * the root) composed with this group's local rotation+offset. Unknown
     * groups resolve to identity.
     */
    private static Matrix4f resolveWorld(
            String name,
            Map<String, PartDef.AnimatedGroupDef> groups,
            Map<String, Float> angles,
            Map<String, Matrix4f> memo,
            Set<String> inProgress
    ) {
        // A memo hit returns the same instance that was stored for that name. Callers and the
        // parent composition must copy it before mutating it.
        Matrix4f cached = memo.get(name);
        if (cached != null) {
            return cached;
        }
        PartDef.AnimatedGroupDef def = groups.get(name);
        // An unknown name, including a parent key that names no group, resolves to identity. A
        // child of it then sits as if it were a root.
        if (def == null) {
            Matrix4f identity = new Matrix4f();
            memo.put(name, identity);
            return identity;
        }

        // Cycle guard: a group already on the resolution path means a
        // circular parent chain. Log it and treat it as identity instead of
        // recursing forever.
        if (!inProgress.add(name)) {
            LOG.warn(
                    "[wtmc] AnimatedGroupPose: circular animated_groups parent "
                            + "chain detected at '{}' (PartDefParser should have "
                            + "rejected this at load time, E012) -- treating as identity",
                    name);
            Matrix4f identity = new Matrix4f();
            memo.put(name, identity);
            inProgress.remove(name);
            return identity;
        }
        Matrix4f local = localRotation(def, angles.getOrDefault(name, 0.0f));
        double[] offset = def.offset();
        if (offset != null && offset.length >= 3) {
            // Rest offset, applied after the pivot rotation:
            // L = T(offset) · T(+p) · R · T(-p).
            Matrix4f translate = new Matrix4f()
                    .translate((float) offset[0], (float) offset[1], (float) offset[2]);
            // translate.mul(local) yields T(offset)·local, so the offset is applied after the
            // pivot rotation.
            local = translate.mul(local);
        }
        Matrix4f world;
        String parent = def.parent();
        if (parent == null) {
            world = local;
        } else {
            Matrix4f parentWorld = resolveWorld(parent, groups, angles, memo, inProgress);
            // Copy first: JOML's mul writes into its receiver, and parentWorld is the memoized
            // matrix also returned for the parent.
            world = new Matrix4f(parentWorld).mul(local);
        }
        // Unwind the path; the result is memoized for siblings.
        inProgress.remove(name);
        memo.put(name, world);
        return world;
    }

    /**
     * Pure local rotation about the group's own pivot:
     * {@code T(+p) · R(angle) · T(-p)}. The parent chain is composed by
     * {@link #resolveWorld}.
     */
    private static Matrix4f localRotation(PartDef.AnimatedGroupDef def, float angleDeg) {
        // Pivot and axis are read without null or length checks, unlike offset; both need at least
        // 3 elements.
        double[] pivot = def.pivot();
        double[] axis = def.axis();
        float px = (float) pivot[0];
        float py = (float) pivot[1];
        float pz = (float) pivot[2];

        // T(+p) · R(angle) · T(-p) — rotation about the pivot point.
        Matrix4f m = new Matrix4f()
                .translate(px, py, pz);
        // Skipping a zero angle also skips normalize, so a zero-length axis only turns into NaN
        // components once the angle is non-zero.
        if (angleDeg != 0.0f) {
            // Negate the X component of the axis before rotating.
            Vector3f a = new Vector3f(
                    -(float) axis[0],
                    (float) axis[1],
                    (float) axis[2]
            ).normalize();
            m.rotate((float) Math.toRadians(angleDeg), a);
        }
        m.translate(-px, -py, -pz);
        return m;
    }

    /**
     * The primary muzzle-bearing group key. {@link #primaryPitchGroup} and
     * {@link #primaryYawGroup} derive the pitch and yaw ancestors from this
     * one key. Empty when no group declares a muzzle.
     *
     * <p>Selection (deterministic when several chains declare muzzles):
     * <ol>
     *   <li>Prefer a muzzled chain whose yaw ancestor declares
     *       {@code aim_follow=false}.</li>
     *   <li>Else, the lexicographically smallest muzzle-bearing group key
     *       (independent of map insertion order).</li>
     * </ol>
     * Rule (1) ranks above the lexicographic fallback.
     */
    public static Optional<String> primaryMuzzleGroup(Map<String, PartDef.AnimatedGroupDef> groups) {
        if (groups == null || groups.isEmpty()) {
            return Optional.empty();
        }
        String best = null;
        boolean bestPreferred = false;
        for (var e : groups.entrySet()) {
            if (!e.getValue().hasMuzzle()) {
                continue;
            }
            Optional<String> yawAncestor = firstAncestorOfKind(groups, e.getKey(), "yaw");
            // A muzzle with no yaw ancestor counts as not preferred.
            boolean preferred = yawAncestor
                    .map(y -> !groups.get(y).aimFollow())
                    .orElse(false);
            boolean better;
            if (best == null) {
                better = true;
            } else if (preferred && !bestPreferred) {
                better = true; // preferred always outranks non-preferred
            } else if (preferred == bestPreferred) {
                // String.compareTo orders by UTF-16 code units, so "B" sorts before "a".
                better = e.getKey().compareTo(best) < 0; // lexicographic tie-break
            } else {
                better = false; // non-preferred never displaces a preferred one
            }
            if (better) {
                best = e.getKey();
                bestPreferred = preferred;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * The first {@code kind=pitch} group in the parent chain of the primary
     * muzzle-bearing group. Empty when no muzzle exists or the chain has no
     * pitch group.
     */
    public static Optional<String> primaryPitchGroup(Map<String, PartDef.AnimatedGroupDef> groups) {
        String primaryMuzzle = primaryMuzzleGroup(groups).orElse(null);
        // With no muzzle this passes null, and firstAncestorOfKind returns empty for a null start.
        return firstAncestorOfKind(groups, primaryMuzzle, "pitch");
    }

    /**
     * The nearest {@code kind=yaw} group in the parent chain of
     * {@code startGroup} (including itself), or empty if the chain has no
     * yaw group.
     */
    public static Optional<String> yawAncestorOf(
            Map<String, PartDef.AnimatedGroupDef> groups, String startGroup) {
        return firstAncestorOfKind(groups, startGroup, "yaw");
    }

    /**
     * Rest forward of a muzzle group: the nearest yaw ancestor's
     * {@code rest_yaw_deg} (default 0) as a unit horizontal vector in the
     * vehicle's local frame. Returns a fresh vector.
     */
    public static Vector3f restForward(
            Map<String, PartDef.AnimatedGroupDef> groups, String muzzleGroupKey) {
        double rest = yawAncestorOf(groups, muzzleGroupKey)
                .map(k -> groups.get(k).restYawDeg()).orElse(0.0);
        // Example: rest 90° gives (-1, 0, ~0); rest 0 gives (0, 0, 1).
        double r = Math.toRadians(rest);
        // forward = R(rest)·(0,0,1) = (-sin r, 0, cos r)
        return new Vector3f((float) -Math.sin(r), 0f, (float) Math.cos(r));
    }

    /**
     * The nearest {@code kind=yaw} group in the parent chain of the primary
     * muzzle-bearing group — the same selector as {@link #primaryPitchGroup}.
     * Empty when there is no muzzle or the chain has no yaw group.
     */
    public static Optional<String> primaryYawGroup(Map<String, PartDef.AnimatedGroupDef> groups) {
        String primaryMuzzle = primaryMuzzleGroup(groups).orElse(null);
        return firstAncestorOfKind(groups, primaryMuzzle, "yaw");
    }

    /**
     * Walks {@code startGroup} and its parent chain outward, returning the
     * first group whose {@code kind} equals {@code kind}, or empty if the
     * chain ends without a match (or {@code startGroup} is null/unknown).
     */
    private static Optional<String> firstAncestorOfKind(
            Map<String, PartDef.AnimatedGroupDef> groups, String startGroup, String kind) {
        if (startGroup == null) {
            return Optional.empty();
        }
        // Guard against cyclic parent chains so a malformed graph cannot hang.
        List<String> visited = new ArrayList<>();
        String current = startGroup;
        // The walk stops at a root, at an unknown key, or when a name repeats. A List lookup costs
        // O(depth) per step, which is fine for short chains.
        while (current != null && !visited.contains(current)) {
            visited.add(current);
            PartDef.AnimatedGroupDef def = groups.get(current);
            if (def == null) {
                return Optional.empty();
            }
            if (kind.equals(def.kind())) {
                return Optional.of(current);
            }
            current = def.parent();
        }
        return Optional.empty();
    }

    /**
     * Result lies in [-180, 180). Java's % keeps the dividend's sign: 540 → 180 → -180, and -190 →
     * -190 → 170.
     */
    private static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }
}
