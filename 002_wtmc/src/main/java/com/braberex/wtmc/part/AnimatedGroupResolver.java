package com.braberex.wtmc.part;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Resolves the animated sub-mesh a mesh group belongs to.
 *
 * <p>The partition is prefix-based: every mesh group whose name starts
 * with a declared {@code animated_groups} key belongs to that group.
 * Longest-prefix-wins ensures that when one key is a string-prefix of
 * another, the most specific group owns the name.
 *
 * <p>Pure, mesh/group input only (no Minecraft classes).
 */
public final class AnimatedGroupResolver {

    private AnimatedGroupResolver() {}

    /**
     * The animated prefix owning {@code meshGroupName}, or {@code null}
     * when no prefix matches. Among several matching prefixes the longest
     * one owns the name.
     */
    public static String resolvePrefix(String meshGroupName, Set<String> animatedPrefixes) {
        if (meshGroupName == null || animatedPrefixes == null || animatedPrefixes.isEmpty()) {
            return null;
        }
        String best = null;
        for (String prefix : animatedPrefixes) {
            // An empty prefix would match every name, so it is skipped.
            if (prefix == null || prefix.isEmpty()) {
                continue;
            }
            // Strict > cannot tie in practice: two distinct prefixes of the same name always
            // differ in length.
            if (meshGroupName.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best;
    }

    /**
     * Every mesh group name in {@code meshGroupNames} owned by any
     * animated prefix, in insertion order.
     */
    public static Set<String> meshGroupsMatching(
            Collection<String> meshGroupNames, Set<String> animatedPrefixes) {
        if (meshGroupNames == null || animatedPrefixes == null || animatedPrefixes.isEmpty()) {
            // The empty result is immutable; a non-empty result is a mutable LinkedHashSet.
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String name : meshGroupNames) {
            if (resolvePrefix(name, animatedPrefixes) != null) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Union of the AABBs of every mesh group whose name starts with
     * {@code animatedPrefix}, so the bounds span all parts of a multi-part
     * animated sub-mesh.
     *
     * <p>Uses the same {@code startsWith} match as {@link #resolvePrefix}.
     * A null mesh or null prefix yields a zero-size AABB at the origin.
     */
    public static ObjMesh.Aabb unionAabb(ObjMesh mesh, String animatedPrefix) {
        if (mesh == null || animatedPrefix == null) {
            return new ObjMesh.Aabb(0f, 0f, 0f, 0f, 0f, 0f);
        }
        // Plain startsWith, not longest-prefix: for prefix "turret", meshes owned by a longer key
        // such as "turret_gun" are included too.
        return mesh.unionGroupAabb(name -> name != null && name.startsWith(animatedPrefix));
    }
}
