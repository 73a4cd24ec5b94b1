package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Walks a Blueprint's part graph (root + parts attached to a parent node)
 * and computes the per-part transform — translation + 3x3 rotation —
 * relative to the root part.
 */
public final class PartTransformResolver {

    private PartTransformResolver() {}

    /**
     * Build a part-key → transform map. Root is identity, children are
     * placed so that the child's mount node lands on the parent's node
     * and the mount-node direction is aligned with {@code -parentNode.dir}
     * (docking faces meet flush). Parts whose parent node can't be
     * resolved are skipped; a missing root yields an empty map.
     *
     * <p>Identical to {@link #resolve(Blueprint, PartRegistry, Map)}
     * with an empty rotation map.
     */
    public static Map<String, Matrix4f> resolve(Blueprint bp, PartRegistry registry) {
        return resolve(bp, registry, Map.of());
    }

    /**
     * 2-arg + extraRotationDeg. {@code extraRotationDeg} maps child node
     * keys to an additional pivot rotation (degrees) applied to the
     * parent transform before the child is placed. For {@code gun_mount}
     * parents the pivot axis is perpendicular to the parent node
     * direction and the angle is negated; for any other parent type the
     * rotation is around the parent node direction.
     */
    public static Map<String, Matrix4f> resolve(Blueprint bp, PartRegistry registry,
                                                Map<String, Float> extraRotationDeg) {
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        // Null inputs give an empty map, never null.
        if (bp == null || registry == null) return result;
        if (extraRotationDeg == null) extraRotationDeg = Map.of();
        String root = bp.root();
        if (root == null || !bp.parts().containsKey(root)) return result;

        PartDef rootDef = registry.resolve(bp.parts().get(root).part());
        if (rootDef == null) return result;
        // The root is identity, so every other transform is relative to the root part. A root that
        // does not resolve in the registry gives an empty map.
        result.put(root, new Matrix4f().identity());

        // The insertion-ordered map keeps siblings in blueprint iteration order, which fixes the
        // order they are placed in.
        Map<String, java.util.List<String>> childrenOf = new LinkedHashMap<>();
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String childKey = e.getKey();
            if (childKey.equals(root)) continue;
            Blueprint.PartEntry entry = e.getValue();
            // Unattached, self-parented and dangling entries never enter childrenOf, so they get
            // no transform.
            if (entry.at() == null) continue;
            String parentKey = entry.parentNodeKey();
            if (parentKey == null || parentKey.equals(childKey)) continue;
            if (!bp.parts().containsKey(parentKey)) continue;
            childrenOf.computeIfAbsent(parentKey, k -> new java.util.ArrayList<>()).add(childKey);
        }

        // Breadth-first walk from the root: only parts reachable from it are placed. A cycle that
        // does not pass through the root is never visited.
        Deque<String> queue = new ArrayDeque<>();
        Set<String> queued = new HashSet<>();
        queue.add(root);
        queued.add(root);
        while (!queue.isEmpty()) {
            String parentKey = queue.poll();
            Matrix4f parentWorld = result.get(parentKey);
            if (parentWorld == null) continue;
            Blueprint.PartEntry parentEntry = bp.parts().get(parentKey);
            PartDef parentDef = registry.resolve(parentEntry.part());
            // If the parent's def does not resolve, none of its children are placed, and neither
            // are their descendants.
            if (parentDef == null) continue;
            for (String childKey : childrenOf.getOrDefault(parentKey, java.util.List.of())) {
                // A child is marked as seen before its checks, so one skipped for a missing def or
                // node is dropped for good rather than retried.
                if (!queued.add(childKey)) continue;
                Blueprint.PartEntry childEntry = bp.parts().get(childKey);
                PartDef childDef = registry.resolve(childEntry.part());
                if (childDef == null) continue;
                PartDef.Node parentNode = findNode(parentDef, childEntry.parentNodeId());
                PartDef.Node mountNode  = findNode(childDef, "mount");
                if (parentNode == null || mountNode == null) continue;
                // The extra rotation is keyed by the child and applied to a copy of the parent
                // transform, so siblings on other nodes are unaffected. An angle of 0 behaves like
                // no entry.
                Float extraDeg = extraRotationDeg.get(childKey);
                Matrix4f effectiveParent = extraDeg != null && extraDeg != 0f
                        ? applyTraverseRotation(parentWorld, parentNode, extraDeg)
                        : parentWorld;
                Matrix4f childWorld = computeChildTransform(effectiveParent, parentNode, mountNode);
                result.put(childKey, childWorld);
                queue.add(childKey);
            }
        }
        return result;
    }

    /**
     * Wrap {@code parentTransform} with a rotation about the parent node.
     * Pivot axis depends on parent type:
     *
     * <ul>
     *   <li>{@code gun_mount} — {@code +Y × parent dir}, falling back to
     *       {@code +X} when the parent dir is vertical; the angle is
     *       negated.</li>
     *   <li>Any other parent — the parent node direction itself, with the
     *       angle as given.</li>
     * </ul>
     *
     * Pivot transform =
     * {@code T(pivot) * R(axis, deg) * T(-pivot)}, multiplied onto the
     * parent transform so children of the rotated node ride along.
     */
    private static Matrix4f applyTraverseRotation(Matrix4f parentTransform,
                                                  PartDef.Node parentNode,
                                                  float angleDeg) {
        Vector3f pos = toVec(parentNode.pos());
        Vector3f dir = toVec(parentNode.dir()).normalize();
        Vector3f axis;
        float deg;
        if ("gun_mount".equals(parentNode.type())) {
            // Y × dir is horizontal and perpendicular to dir. Example: dir = +Z gives axis +X, a
            // pitch about the mount.
            axis = new Vector3f(0f, 1f, 0f).cross(dir, new Vector3f());
            if (axis.lengthSquared() < 1e-8f) {
                axis = new Vector3f(1f, 0f, 0f);   // dir was vertical
            } else {
                axis.normalize();
            }
            deg = -angleDeg;
        } else {
            axis = dir;
            deg = angleDeg;
        }
        // The rotation pivots about the node position in the parent's local frame. Multiplying on
        // the right applies it before parentTransform.
        Matrix4f rot = new Matrix4f()
                .translate(pos)
                .rotate((float) Math.toRadians(deg), axis)
                .translate(new Vector3f(pos).negate());
        return new Matrix4f(parentTransform).mul(rot);
    }

    /**
     * Build a child's matrix from its parent's matrix + the
     * (parent node, child mount-node) pair:
     * <ul>
     *   <li>the mount-node direction is aligned with
     *       {@code -parentNode.dir} (face-to-face)</li>
     *   <li>the roll around that axis is fixed by projecting +Z (or +Y
     *       when +Z is parallel) onto the plane perpendicular to each
     *       node direction and aligning the two.</li>
     *   <li>translation puts the child's mount node at the parent node's
     *       position.</li>
     * </ul>
     */
    static Matrix4f computeChildTransform(Matrix4f parentTransform,
                                          PartDef.Node parentNode,
                                          PartDef.Node mountNode) {
        Vector3f dirP = toVec(parentNode.dir()).normalize();
        Vector3f dirM = toVec(mountNode.dir()).normalize();
        // The mount faces opposite the parent node direction so the two docking faces meet.
        Vector3f targetZ = new Vector3f(dirP).negate();   // -parent dir
        Vector3f mountZ = dirM;

        Vector3f upHint = new Vector3f(0f, 0f, 1f);
        // Near ±Z the +Z hint would project to almost nothing, so +Y is used instead to fix the
        // roll.
        if (Math.abs(upHint.dot(mountZ)) > 0.9999f) upHint = new Vector3f(0f, 1f, 0f);
        Vector3f childUp = perpendicularComponent(upHint, mountZ);
        if (childUp.lengthSquared() < 1e-8f) {
            childUp = perpendicularComponent(new Vector3f(0f, 1f, 0f), mountZ);
        }
        childUp.normalize();
        // The columns are ordered (direction, up, cross) and the target basis below uses the same
        // order, so R maps mountZ to targetZ, childUp to targetY and childXr to targetX.
        Vector3f childXr = new Vector3f(mountZ).cross(childUp);

        Vector3f targetUp = new Vector3f(0f, 0f, 1f);
        // When targetZ is parallel to Z the projection vanishes and the fallback to +Y applies,
        // mirroring the mount side.
        Vector3f targetY = perpendicularComponent(targetUp, targetZ);
        if (targetY.lengthSquared() < 1e-8f) {
            targetY = perpendicularComponent(new Vector3f(0f, 1f, 0f), targetZ);
        }
        targetY.normalize();
        Vector3f targetX = new Vector3f(targetZ).cross(targetY);

        Matrix4f rot = basisChangeMatrix(
                mountZ, childUp, childXr,
                targetZ, targetY, targetX);

        Matrix4f parentRotOnly = new Matrix4f(parentTransform);
        // Translation is stripped so rot composes with the parent rotation only. The child
        // translation is computed separately below.
        parentRotOnly.setTranslation(0f, 0f, 0f);
        Matrix4f rotated = new Matrix4f(parentRotOnly).mul(rot);

        Vector3f parentNodeWorld = parentTransform.transformPosition(toVec(parentNode.pos()));
        Vector3f mountNodeRotated = rotated.transformPosition(
                new Vector3f(toVec(mountNode.pos())));
        // Example: parent node at (1, 0, 0) and rotated mount node at (0, 0, 0.5) give origin (1,
        // 0, -0.5), which puts the mount on the parent node.
        Vector3f childOrigin = new Vector3f(parentNodeWorld).sub(mountNodeRotated);

        Matrix4f result = new Matrix4f(rotated);
        // m30 to m32 form the translation column, so writing them directly leaves the rotation
        // untouched.
        result.m30(childOrigin.x);
        result.m31(childOrigin.y);
        result.m32(childOrigin.z);
        return result;
    }

    private static Vector3f perpendicularComponent(Vector3f v, Vector3f axis) {
        float proj = v.dot(axis);
        // This gives the part of v perpendicular to axis only when axis has unit length. Both
        // callers pass normalised directions.
        return new Vector3f(v).sub(new Vector3f(axis).mul(proj));
    }

    /**
     * Rotation matrix R = (parentAxes) * (childAxes)^-1 such that
     * {@code R·child_j = parent_j} for j in {0,1,2}, built from column
     * vectors via {@link Matrix4f#setColumn}.
     */
    private static Matrix4f basisChangeMatrix(Vector3f childX, Vector3f childY, Vector3f childZ,
                                              Vector3f parentX, Vector3f parentY, Vector3f parentZ) {
        Matrix4f c = new Matrix4f();
        c.setColumn(0, new Vector4f(childX, 0f));
        c.setColumn(1, new Vector4f(childY, 0f));
        c.setColumn(2, new Vector4f(childZ, 0f));
        c.setColumn(3, new Vector4f(0f, 0f, 0f, 1f));

        Matrix4f p = new Matrix4f();
        p.setColumn(0, new Vector4f(parentX, 0f));
        p.setColumn(1, new Vector4f(parentY, 0f));
        p.setColumn(2, new Vector4f(parentZ, 0f));
        p.setColumn(3, new Vector4f(0f, 0f, 0f, 1f));

        // The transpose is the inverse only for orthonormal columns. That holds here because
        // childUp is unit and perpendicular to the unit direction, and their cross product is unit
        // too.
        Matrix4f cInv = new Matrix4f(c).transpose();   // orthonormal axes
        return new Matrix4f(p).mul(cInv);
    }

    /**
     * A null id matches nothing. If several nodes share an id, the first one wins.
     */
    private static PartDef.Node findNode(PartDef def, String id) {
        if (id == null) return null;
        for (PartDef.Node n : def.nodes()) if (id.equals(n.id())) return n;
        return null;
    }

    /**
     * The array needs at least three elements. Values are narrowed from double to float.
     */
    private static Vector3f toVec(double[] arr) {
        return new Vector3f((float) arr[0], (float) arr[1], (float) arr[2]);
    }

    @SuppressWarnings("unused")
    private static final float DEGENERACY_EPS = 1e-4f;
}
