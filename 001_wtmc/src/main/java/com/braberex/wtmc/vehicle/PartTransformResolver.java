package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Resolves per-instance world transforms for a vehicle's blueprint as a pure
 * function over the Blueprint + PartRegistry.
 *
 * <p>Solver: root at identity, BFS child attach using an atan-free basis-change
 * matrix computed via reference-vector projections. Degeneracy guard for
 * {@code parentNodeDir | parallel | childAxisLocal}.
 */
public final class PartTransformResolver {

    /** Threshold for "vectors are parallel" degeneracy guard. */
    private static final float DEGENERACY_EPS = 1e-4f;

    private PartTransformResolver() {}

    /**
     * Resolve world transforms for all parted blueprint nodes rooted at
     * the blueprint's {@code root} key. Returns an empty map when
     * {@code blueprint} is null or root key is not present.
     */
    public static Map<String, Matrix4f> resolve(Blueprint blueprint, PartRegistry registry) {
        return resolve(blueprint, registry, Map.of());
    }

    /**
     * Same as {@link #resolve(Blueprint, PartRegistry)} but with an extra
     * per-child rotation layer (degrees) applied about the parent attach node.
     * Child keys absent from the map stay unrotated.
     */
    public static Map<String, Matrix4f> resolve(Blueprint blueprint, PartRegistry registry,
                                                Map<String, Float> extraRotationDeg) {
        return resolve(blueprint, registry, extraRotationDeg, 0f, 0f, Map.of());
    }

    /**
     * Full form: also poses animated node groups using the given turret yaw,
     * gun pitch and smoothed yaw values.
     */
    public static Map<String, Matrix4f> resolve(Blueprint blueprint, PartRegistry registry,
                                                Map<String, Float> extraRotationDeg,
                                                float turretYawDeg, float gunPitchDeg,
                                                Map<String, Float> smoothedYaw) {
        // Insertion order is root first, then breadth-first, so every parent appears before its
        // children when iterating.
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        if (blueprint == null || registry == null) return result;

        if (extraRotationDeg == null) extraRotationDeg = Map.of();

        String rootKey = blueprint.root();
        // A missing root key, or a root part the registry cannot resolve, yields an empty map even
        // when other parts exist.
        if (rootKey == null || !blueprint.parts().containsKey(rootKey)) return result;
        Blueprint.PartEntry rootEntry = blueprint.parts().get(rootKey);
        PartDef rootDef = registry.resolve(rootEntry.part());
        if (rootDef == null) return result;
        // The root sits at identity; every other transform is relative to it.
        result.put(rootKey, new Matrix4f().identity());

        // Build parent-keyed adjacency: parentKey -> [childKeys] (only attached parts).
        Map<String, java.util.List<String>> childrenOf = new LinkedHashMap<>();
        // Only non-root entries with a non-null attach point and an existing parent key other than
        // their own become children. Each key is listed under one parent at most.
        for (var e : blueprint.parts().entrySet()) {
            String key = e.getKey();
            if (key.equals(rootKey)) continue;
            Blueprint.PartEntry entry = e.getValue();
            if (entry.at() == null) continue; // not attached — skip
            String parentKey = entry.parentNodeKey();
            if (parentKey == null || parentKey.equals(key)) continue; // self-ref guard
            if (!blueprint.parts().containsKey(parentKey)) continue;
            childrenOf.computeIfAbsent(parentKey, k -> new ArrayList<>()).add(key);
        }

        // Keyed by instance identity, so each parent PartDef's animated poses are computed once
        // per call and shared by all its children.
        Map<PartDef, Map<String, Matrix4f>> animatedPosesByPart = new IdentityHashMap<>();

        Deque<String> queue = new ArrayDeque<>();
        Set<String> queued = new HashSet<>();
        queue.add(rootKey);
        queued.add(rootKey);
        while (!queue.isEmpty()) {
            String parentKey = queue.poll();
            Matrix4f parentWorld = result.get(parentKey);
            if (parentWorld == null) continue;
            Blueprint.PartEntry parentEntry = blueprint.parts().get(parentKey);
            PartDef parentPartDef = registry.resolve(parentEntry.part());
            if (parentPartDef == null) continue;
            for (String childKey : childrenOf.getOrDefault(parentKey, List.of())) {
                // Places each key at most once. Parts unreachable from the root, including ones in
                // a parent cycle, never enter the queue and are absent from the result.
                if (!queued.add(childKey)) continue;
                Blueprint.PartEntry childEntry = blueprint.parts().get(childKey);
                PartDef childPartDef = registry.resolve(childEntry.part());
                // Skipping here also drops the whole subtree below this child, since it is never
                // queued.
                if (childPartDef == null) continue;
                PartDef.Node parentNode = findNode(parentPartDef, childEntry.parentNodeId());
                PartDef.Node mountNode  = findNode(childPartDef, "mount");
                if (parentNode == null || mountNode == null) continue;
                Matrix4f effectiveParent = parentWorld;
                String animatedGroup = parentNode.animatedGroup();
                if (animatedGroup != null && !animatedGroup.isBlank()) {
                    var poses = animatedPosesByPart.computeIfAbsent(
                        parentPartDef, def -> AnimatedGroupPose.compute(def.animatedGroups(),
                            turretYawDeg, gunPitchDeg, smoothedYaw));
                    Matrix4f pose = poses.get(animatedGroup);
                    // Post-multiplied, so the pose acts in the parent's local frame. The copy
                    // keeps the parent's stored world matrix unchanged.
                    if (pose != null) effectiveParent = new Matrix4f(parentWorld).mul(pose);
                }
                // Apply the extra rotation layer requested for this child, if any.
                Float extraDeg = extraRotationDeg.get(childKey);
                // A zero angle is skipped, so it behaves like an absent key.
                if (extraDeg != null && extraDeg != 0f) {
                    effectiveParent = applyTraverseRotation(effectiveParent, parentNode, extraDeg);
                }
                Matrix4f childWorld = computeChildTransform(effectiveParent, parentNode, mountNode);
                result.put(childKey, childWorld);
                queue.add(childKey);
            }
        }

        return result;
    }

    /**
     * Apply a rotation layer about a traverse axis rooted at {@code parentNode.pos}
     * in parent-world coordinates.
     *
     * <ul>
     *   <li>For {@code gun_mount}: axis = +Y × node {@code dir} (falls back to +X
     *       when degenerate), with the angle negated.
     *   <li>For other nodes: axis = node's local {@code dir}.
     * </ul>
     */
    private static Matrix4f applyTraverseRotation(Matrix4f worldParent,
                                                  PartDef.Node parentNode,
                                                  float angleDeg) {
        // The pivot is the node position in parent-local space. dir must be non-zero, or
        // normalizing it yields NaN.
        Vector3f pos = toVec(parentNode.pos());
        Vector3f dir = toVec(parentNode.dir()).normalize();
        Vector3f axis;
        float appliedAngleDeg;
        if ("gun_mount".equals(parentNode.type())) {
            // Axis = UP × dir, UP = +Y.
            axis = new Vector3f(0f, 1f, 0f).cross(dir, new Vector3f());
            // A dir parallel to +Y makes the cross product vanish, so +X stands in. Example: dir =
            // +Z gives axis +Y × +Z = +X.
            if (axis.lengthSquared() < 1e-8f) axis = new Vector3f(1f, 0f, 0f);
            else axis.normalize();

            appliedAngleDeg = -angleDeg;
        } else {
            axis = dir;
            appliedAngleDeg = angleDeg;
        }
        // Translate to the pivot, rotate, then translate back: the rotation is about pos rather
        // than the parent origin.
        Matrix4f pivot = new Matrix4f()
            .translate(pos)
            .rotate((float) Math.toRadians(appliedAngleDeg), axis)
            .translate(new Vector3f(pos).negate());
        return new Matrix4f(worldParent).mul(pivot);
    }

    /**
     * Compute the world transform of a child part given its parent's world
     * transform, the parent's attach node, and the child's mount node.
     *
     * <p>Basis-change rule:
     * <ol>
     *   <li>target parent-local axis T = -parentNodeDir (opposing axes)
     *   <li>child axis A = mountDir
     *   <li>R = basis_T * inverse(basis_A) where bases are columns of
     *       orthonormal vectors
     * </ol>
     */
    static Matrix4f computeChildTransform(Matrix4f worldParent,
                                          PartDef.Node parentNode,
                                          PartDef.Node mountNode) {
        // Example: parent dir +Y and mount dir -Y give identical child and target bases, so R =
        // identity.
        Vector3f dirP = toVec(parentNode.dir()).normalize();
        Vector3f dirM = toVec(mountNode.dir()).normalize();
        // Target axis in parent-local = -dirP.
        Vector3f axisTarget = new Vector3f(dirP).negate();

        // Basis for the CHILD: {dirM, vC1, vC2} with vC1 perpendicular.
        // Reference vector = +Z unless parallel to dirM (then +Y).
        Vector3f refChild = new Vector3f(0f, 0f, 1f);
        // Near ±Z, the part of +Z perpendicular to dirM is too short to normalize.
        if (Math.abs(refChild.dot(dirM)) > 1f - DEGENERACY_EPS) {
            // Parallel — pick +Y component-perpendicular instead.
            refChild = new Vector3f(0f, 1f, 0f);
        }
        Vector3f uChild = perpendicularComponent(refChild, dirM);
        if (uChild.lengthSquared() < DEGENERACY_EPS * DEGENERACY_EPS) {
            // Should be impossible given the +Y fallback above, but keep a safety net.
            uChild = perpendicularComponent(new Vector3f(0f, 1f, 0f), dirM);
        }
        uChild.normalize();
        // Unit length without normalizing, since dirM and uChild are unit and orthogonal. Both
        // bases are built as axis, u, axis × u, so they are right-handed and R has no reflection.
        Vector3f wChild = new Vector3f(dirM).cross(uChild);

        // Basis for the TARGET (in parent-local space): {axisTarget, vP1, vP2}.
        // Reference = +Z with its component along dirP removed.
        Vector3f targetRef = new Vector3f(0f, 0f, 1f);
        // Removing the component along dirP equals removing it along -dirP, so this is
        // perpendicular to axisTarget too.
        Vector3f vParent = perpendicularComponent(targetRef, dirP);
        if (vParent.lengthSquared() < DEGENERACY_EPS * DEGENERACY_EPS) {
            // Parallel — fallback to +Y.
            vParent = perpendicularComponent(new Vector3f(0f, 1f, 0f), dirP);
        }
        vParent.normalize();
        Vector3f wParent = new Vector3f(axisTarget).cross(vParent);

        Matrix4f R = basisChangeMatrix(dirM, uChild, wChild, axisTarget, vParent, wParent);

        // Translation is dropped so only the parent's rotation is composed with R; the origin is
        // placed separately.
        Matrix4f worldParentRotOnly = new Matrix4f(worldParent);
        worldParentRotOnly.setTranslation(0f, 0f, 0f);

        // Rotate with the parent, then place the origin so the mount node lands
        // on the parent's attach node in world space.
        Matrix4f rotation = new Matrix4f(worldParentRotOnly).mul(R);
        Vector3f parentNodeWorld = worldParent.transformPosition(toVec(parentNode.pos()));
        Vector3f mountPosRotated = rotation.transformPosition(new Vector3f(toVec(mountNode.pos())));
        // Chosen so that rotation·mountPos + origin lands on the parent node. Example: identity
        // rotation, node at world (0,1,0) and mount at (0,-0.5,0) give origin (0,1.5,0).
        Vector3f childOrigin = new Vector3f(parentNodeWorld).sub(mountPosRotated);
        Matrix4f childWorld = new Matrix4f(rotation);
        // m30, m31 and m32 form the translation column in JOML.
        childWorld.m30(childOrigin.x);
        childWorld.m31(childOrigin.y);
        childWorld.m32(childOrigin.z);
        return childWorld;
    }

    private static Vector3f perpendicularComponent(Vector3f v, Vector3f axis) {
        // Computes v - (v·axis)·axis; axis must be unit length. Example: v = +Z, axis = +Y returns
        // +Z.
        float proj = v.dot(axis);
        return new Vector3f(v).sub(new Vector3f(axis).mul(proj));
    }

    /**
     * Build a basis-change matrix mapping the child frame {childAxis, childU,
     * childW} to the target frame {targetAxis, targetU, targetW}.
     * Both frames are orthonormal; the columns define the change of basis.
     */
    private static Matrix4f basisChangeMatrix(
            Vector3f childAxis, Vector3f childU, Vector3f childW,
            Vector3f targetAxis, Vector3f targetU, Vector3f targetW) {
        Matrix4f c = new Matrix4f();
        c.setColumn(0, new Vector4f(childAxis, 0f));
        c.setColumn(1, new Vector4f(childU, 0f));
        c.setColumn(2, new Vector4f(childW, 0f));
        c.setColumn(3, new Vector4f(0f, 0f, 0f, 1f));
        Matrix4f t = new Matrix4f();
        t.setColumn(0, new Vector4f(targetAxis, 0f));
        t.setColumn(1, new Vector4f(targetU, 0f));
        t.setColumn(2, new Vector4f(targetW, 0f));
        t.setColumn(3, new Vector4f(0f, 0f, 0f, 1f));
        // R = t * inverse(c); for orthonormal basis-column matrices,
        // inverse(c) == transpose(c).
        Matrix4f cTransposed = new Matrix4f(c).transpose();
        // transpose(c) sends childAxis to the first unit vector, and t sends that to targetAxis.
        // The same holds for U and W.
        return new Matrix4f(t).mul(cTransposed);
    }

    private static PartDef.Node findNode(PartDef def, String id) {
        if (id == null) return null;
        for (PartDef.Node n : def.nodes()) {
            // The first node with a matching id wins; a null id never matches.
            if (id.equals(n.id())) return n;
        }
        return null;
    }

    private static Vector3f toVec(double[] arr) {
        // Reads only the first three elements; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return new Vector3f((float) arr[0], (float) arr[1], (float) arr[2]);
    }
}
