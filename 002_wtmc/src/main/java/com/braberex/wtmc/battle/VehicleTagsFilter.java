package com.braberex.wtmc.battle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks a blueprint against the battle's allowed-tags whitelist.
 *
 * <p>Rule:
 * <ul>
 *   <li>Empty {@code allowedTags} (or {@code null}) → no filter, all
 *       blueprints pass.</li>
 *   <li>Otherwise: every EXTERIOR-category placement that carries tags
 *       must declare at least one tag in common with {@code allowedTags}.
 *       Non-exterior placements, unknown parts and parts with no tags at
 *       all are ignored.</li>
 * </ul>
 *
 * <p>Returns the list of OFFENDING placements (each with its part id +
 * the tags it does carry) so the caller can report them precisely.
 */
public final class VehicleTagsFilter {

    private VehicleTagsFilter() {}

    /** A blueprint placement that violates the tags whitelist. */
    public record Violation(String nodeKey, String partId, List<String> partTags) {}

    /**
     * Walks every placement in {@code bp} and returns the exterior-violating
     * placements. Empty result = blueprint passes the filter.
     */
    public static List<Violation> check(Blueprint bp, PartRegistry registry, List<String> allowedTags) {
        List<Violation> violations = new ArrayList<>();
        // Missing input yields no violations, so a null blueprint or registry passes the filter.
        if (bp == null || registry == null) return violations;
        if (allowedTags == null || allowedTags.isEmpty()) return violations;
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            PartDef def = registry.resolve(e.getValue().part());
            if (def == null) continue;
            if (!PartDef.isExteriorCategory(def.category())) continue;
            List<String> partTags = def.tags();
            // Untagged exterior parts always pass, even when a whitelist is set.
            if (partTags.isEmpty()) {
                continue;
            }
            // Each tag is compared with equals, so matching is exact and case-sensitive. One
            // shared tag is enough to pass.
            boolean intersects = partTags.stream().anyMatch(allowedTags::contains);
            if (!intersects) {
                violations.add(new Violation(e.getKey(), def.id(), partTags));
            }
        }
        return violations;
    }
}
