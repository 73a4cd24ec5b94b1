package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Knowledge of the turret/gun traverse node keys found inside a blueprint's part
 * tree: where in the graph the turret/gun nodes sit, what yaw/pitch range they
 * have, how fast they slew, and how a commanded angle gets clamped/rate-limited.
 *
 * <p>Both mounts are found by walking the blueprint's part tree outward from the
 * root, matching each child part's {@code parentNodeKey} to a node on its parent's
 * {@link PartDef}, and checking that node's type.
 *
 * <p>Pure logic with no Minecraft-side dependencies.
 */
public final class TurretAim {

    /**
     * Static holder only; no instances.
     */
    private TurretAim() {}

    /** Default slew rate (degrees/second) used when a blueprint declares no turret_drive block. */
    public static final float TURRET_YAW_RATE_DEG_S = 30f;
    /**
     * Default gun pitch slew rate (degrees/second), paired with the yaw default in DEFAULT_RATES.
     */
    public static final float GUN_PITCH_RATE_DEG_S = 10f;

    /** Per-blueprint resolved slew rates. */
    public record Rates(float yawRateDegS, float pitchRateDegS) {}

    public static final Rates DEFAULT_RATES = new Rates(TURRET_YAW_RATE_DEG_S, GUN_PITCH_RATE_DEG_S);

    /**
     * Resolve per-blueprint slew rates by scanning modules' PartDefs for a
     * {@code turret_drive} block — the first module that declares one supplies
     * both rates. Returns the defaults when no module declares one.
     */
    public static Rates resolveRates(Blueprint bp, PartRegistry registry) {
        if (bp == null || registry == null) return DEFAULT_RATES;
        // "First" follows the iteration order of the modules map. Both rates always come from one
        // module and are never mixed across modules.
        for (Blueprint.ModuleEntry entry : bp.modules().values()) {
            PartDef def = registry.resolve(entry.module());
            if (def != null && def.turretDrive() != null) {
                return new Rates(
                        (float) def.turretDrive().yawRateDegS(),
                        (float) def.turretDrive().pitchRateDegS());
            }
        }
        return DEFAULT_RATES;
    }

    /**
     * Resolved mount points for a blueprint's turret_ring/gun_mount slots.
     * @param yawRange min/max yaw in degrees, or {@code null} if unlimited or undeclared
     * @param pitchRange min/max pitch in degrees, or {@code null} if no traverse
     */
    public record Mounts(
            String turretNodeKey,
            float[] yawRange,
            String gunNodeKey,
            float[] pitchRange) {

        public boolean yawIsFree() {
            return yawRange == null;
        }

        public boolean hasTurret() {
            return turretNodeKey != null;
        }

        public boolean hasGun() {
            return gunNodeKey != null;
        }
    }

    /**
     * Walk the blueprint's part tree from root and return the node-keys of the
     * first {@code turret_ring} and {@code gun_mount} nodes encountered.
     *
     * <p>Returns absent (null) fields if the blueprint has no turret/gun slots.
     */
    public static Mounts findMounts(Blueprint bp, PartRegistry registry) {
        // With no blueprint or registry every field is null, so hasTurret() and hasGun() are
        // false.
        if (bp == null || registry == null) return new Mounts(null, null, null, null);
        String root = bp.root();
        if (root == null || !bp.parts().containsKey(root)) {
            return new Mounts(null, null, null, null);
        }

        String turretKey = null;
        float[] yawRange = null;
        String gunKey = null;
        float[] pitchRange = null;

        // Leg 1: root → turret node (turret_ring).
        Deque<String> bfs = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        bfs.add(root);
        visited.add(root);
        // Breadth-first walk, so the turret_ring closest to the root by attachment depth wins.
        search:
        while (!bfs.isEmpty()) {
            String parentKey = bfs.poll();
            Blueprint.PartEntry parentEntry = bp.parts().get(parentKey);
            PartDef parentDef = parentEntry == null ? null : registry.resolve(parentEntry.part());
            // A part whose def cannot be resolved is a dead end: none of its children are reached
            // through it.
            if (parentDef == null) continue;
            for (var e : bp.parts().entrySet()) {
                String childKey = e.getKey();
                // A key is marked visited here, but the two checks below unmark it, so only keys
                // actually enqueued stay visited. A part that is not a child of this parent can
                // still be reached from a later parent.
                if (!visited.add(childKey)) continue;
                Blueprint.PartEntry child = e.getValue();
                if (child.at() == null) { visited.remove(childKey); continue; }
                if (!parentKey.equals(child.parentNodeKey())) { visited.remove(childKey); continue; }
                // A null or unmatched parentNodeId gives null, and the child is still enqueued as
                // an ordinary descendant.
                PartDef.Node attachment = findNode(parentDef, child.parentNodeId());
                if (attachment != null && "turret_ring".equals(attachment.type())) {
                    turretKey = childKey;
                    // Extract yaw range from the turret_ring node's traverse metadata.
                    if (attachment.traverse() != null && attachment.traverse().hasYaw()
                            && !attachment.traverse().yawFree()) {
                        yawRange = toFloatArray(attachment.traverse().yawRange());
                    }
                    // Stops at the turret itself. Its children are not enqueued here; leg 2
                    // searches them.
                    break search;
                }
                bfs.add(childKey);
            }
        }

        // Leg 2: turret (or root if no turret) → gun_mount node.
        String gunSearchRoot = turretKey != null ? turretKey : root;
        bfs.clear();
        visited.clear();
        bfs.add(gunSearchRoot);
        visited.add(gunSearchRoot);
        search:
        while (!bfs.isEmpty()) {
            String parentKey = bfs.poll();
            Blueprint.PartEntry parentEntry = bp.parts().get(parentKey);
            PartDef parentDef = parentEntry == null ? null : registry.resolve(parentEntry.part());
            if (parentDef == null) continue;
            for (var e : bp.parts().entrySet()) {
                String childKey = e.getKey();
                if (!visited.add(childKey)) continue;
                Blueprint.PartEntry child = e.getValue();
                if (child.at() == null) { visited.remove(childKey); continue; }
                if (!parentKey.equals(child.parentNodeKey())) { visited.remove(childKey); continue; }
                PartDef.Node attachment = findNode(parentDef, child.parentNodeId());
                if (attachment != null && "gun_mount".equals(attachment.type())) {
                    gunKey = childKey;
                    // Unlike yaw, there is no free-pitch case: any declared pitch yields a range.
                    if (attachment.traverse() != null && attachment.traverse().hasPitch()) {
                        pitchRange = toFloatArray(attachment.traverse().pitchRange());
                    }
                    break search;
                }
                bfs.add(childKey);
            }
        }

        return new Mounts(turretKey, yawRange, gunKey, pitchRange);
    }

    /** Result of resolving fully animated aim groups for a vehicle root part. */
    public record AnimatedAim(
            boolean hasYaw,
            float[] yawRange,
            boolean hasPitch,
            float[] pitchRange) {}

    /**
     * Resolve turret/gun aim from the root part's animated yaw/pitch groups and
     * their traverse ranges, instead of walking component turret_ring/gun_mount nodes.
     */
    public static AnimatedAim resolveAnimatedAim(Blueprint bp, PartRegistry registry) {
        if (bp == null || registry == null) {
            return new AnimatedAim(false, null, false, null);
        }
        String root = bp.root();
        if (root == null) return new AnimatedAim(false, null, false, null);
        Blueprint.PartEntry rootEntry = bp.parts().get(root);
        if (rootEntry == null) return new AnimatedAim(false, null, false, null);
        PartDef rootDef = registry.resolve(rootEntry.part());
        if (rootDef == null || rootDef.animatedGroups().isEmpty()) {
            return new AnimatedAim(false, null, false, null);
        }
        Map<String, PartDef.AnimatedGroupDef> groups = rootDef.animatedGroups();
        Optional<String> yawKey = AnimatedGroupPose.primaryYawGroup(groups);
        Optional<String> pitchKey = AnimatedGroupPose.primaryPitchGroup(groups);
        boolean hasYaw = yawKey.isPresent();
        // A yaw group without traverse gives a null range, meaning unlimited for clamp.
        float[] yawRange = hasYaw ? traverseRangeOf(groups.get(yawKey.get())) : null;
        boolean hasPitch = pitchKey.isPresent();
        float[] pitchRange = hasPitch ? traverseRangeOf(groups.get(pitchKey.get())) : null;
        return new AnimatedAim(hasYaw, yawRange, hasPitch, pitchRange);
    }

    private static float[] traverseRangeOf(PartDef.AnimatedGroupDef def) {
        if (def == null || !def.hasTraverse()) return null;
        return new float[] { def.traverseMin().floatValue(), def.traverseMax().floatValue() };
    }

    /**
     * Clamp a commanded angle to the mount's valid range. A {@code null} range
     * means unlimited, so the angle is returned unchanged.
     */
    public static float clamp(float angle, float[] range) {
        if (range == null) return angle;
        // Expects range[0] as min and range[1] as max. With [-10, 20]: 35 → 20, -30 → -10, 5 → 5.
        return Math.max(range[0], Math.min(range[1], angle));
    }

    /**
     * Rate-limited angle follow: rotates {@code current} toward {@code target} by
     * at most {@code maxDeltaDeg}, never overshooting. {@code wrap} normalizes the
     * angular difference and the result into [-180, 180) so the shortest way is taken.
     */
    public static float rateLimitedFollow(float current, float target, float maxDeltaDeg, boolean wrap) {
        float diff = target - current;
        if (wrap) {
            // The double modulo offsets Java's negative remainder. Current 170, target -170: diff
            // -340 → (-160 % 360 = -160) + 360 = 200 → 200 - 180 = 20, so the turn is +20 across
            // ±180. An exact 180 maps to -180.
            diff = ((diff + 180f) % 360f + 360f) % 360f - 180f;
        }
        // Clamping to ±maxDeltaDeg keeps the step within the limit and never past the target. diff
        // 20 with maxDelta 1.5 → 1.5.
        if (diff > maxDeltaDeg) diff = maxDeltaDeg;
        if (diff < -maxDeltaDeg) diff = -maxDeltaDeg;
        float result = current + diff;
        if (wrap) {
            // The sum can leave the range. 179 + 1.5 = 180.5 wraps to -179.5.
            result = ((result + 180f) % 360f + 360f) % 360f - 180f;
        }
        return result;
    }

    private static PartDef.Node findNode(PartDef def, String nodeId) {
        if (def == null || nodeId == null) return null;
        for (PartDef.Node n : def.nodes()) {
            if (nodeId.equals(n.id())) return n;
        }
        return null;
    }

    private static float[] toFloatArray(double[] d) {
        if (d == null) return null;
        // Copies only the first two entries, as min and max.
        return new float[] { (float) d[0], (float) d[1] };
    }
}
