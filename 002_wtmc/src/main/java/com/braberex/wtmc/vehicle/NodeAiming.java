package com.braberex.wtmc.vehicle;

import java.util.List;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Decides which part-node a ray (e.g. the player's gun barrel) is
 * "pointing at".
 *
 * <p>The algorithm:
 * <ol>
 *   <li>For each candidate: t = (P - O)·D̂; if t &lt; 0 or t &gt; maxRayDist
 *       → skip (behind shooter / past ray-length).</li>
 *   <li>perp_dist = |(P - O) - t·D̂|. If perp_dist &gt; maxDist → skip.</li>
 *   <li>score = perp_dist + DEPTH_BIAS * t, so nearer candidates win
 *       when perpendicular distances are close.</li>
 *   <li>Smallest score wins; null if no candidate qualifies.</li>
 * </ol>
 */
public final class NodeAiming {

    /** Tiebreaker weight on distance along the ray. */
    private static final float DEPTH_BIAS = 0.15f;

    private NodeAiming() {}

    /** Identifies one candidate for {@link #nearest}: a node key + its
     *  world-space position. */
    public record NodeCandidate(String nodeKey, Vector3fc worldPos) {}

    /**
     * @param candidates     pre-resolved world positions; null/empty → null
     * @param rayOrigin      ray origin (world)
     * @param rayDir         ray direction (need not be normalised)
     * @param maxDist        max perpendicular distance (m) — past this the
     *                       candidate is not "where the ray is pointing"
     * @param maxRayDist     max forward distance along {@code rayDir} (m);
     *                       negative-t candidates are also rejected
     * @return the candidate that wins the perp-distance + t-bias score,
     *         or {@code null} if no candidate qualifies.
     */
    public static NodeCandidate nearest(List<NodeCandidate> candidates,
                                        Vector3fc rayOrigin, Vector3fc rayDir,
                                        float maxDist, float maxRayDist) {
        if (candidates == null || candidates.isEmpty()) return null;
        Vector3f dir = new Vector3f(rayDir);
        float dirLenSq = dir.lengthSquared();
        // A zero-length direction cannot be normalised, so the method returns null instead of
        // scoring every candidate with NaN.
        if (dirLenSq < 1e-12f) return null;
        dir.normalize();
        NodeCandidate best = null;
        float bestScore = Float.MAX_VALUE;
        for (NodeCandidate c : candidates) {
            Vector3f diff = new Vector3f(c.worldPos).sub(new Vector3f(rayOrigin));
            // t is measured along the unit direction, so maxRayDist is in the same units as the
            // positions, not in multiples of rayDir.
            float t = diff.dot(dir);
            if (t < 0f || t > maxRayDist) continue;
            Vector3f closestOnRay = new Vector3f(dir).mul(t).add(
                    new Vector3f(rayOrigin));
            float perpDist = new Vector3f(c.worldPos).sub(closestOnRay).length();
            if (perpDist > maxDist) continue;
            // Example: a node 0.4 off the ray at t = 2 scores 0.4 + 0.3 = 0.7. A node 0.2 off at t
            // = 4 scores 0.2 + 0.6 = 0.8, so the nearer one wins.
            float score = perpDist + DEPTH_BIAS * t;
            // The strict comparison keeps the earlier candidate on an exact tie, so list order
            // decides ties.
            if (score < bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }
}
