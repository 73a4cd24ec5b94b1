package com.braberex.wtmc.combat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Armor-material model: how penetration is affected by a plate's material.
 * Each material has one multiplier for kinetic shells and one for chemical
 * shells (HEAT/HE).
 *
 * Data lives in code, not in a PartDef: a PartDef's armor only names the
 * material, and {@link #multiplier} looks up the value.
 */
public final class ArmorMaterial {
    private ArmorMaterial() {}

    /** The default material (rolled homogeneous armor); its multiplier is 1.0. */
    public static final String DEFAULT = "rha";

    /** The valid set of material names (a PartDef's armor.material). */
    public static final Set<String> KNOWN = Set.of(
            "rha", "cast", "composite", "aluminum", "structural");

    /** Shell types treated as chemical. */
    private static final Set<String> CHEMICAL_SHELL_TYPES = Set.of("heat", "he");

    /** index 0 = kinetic, 1 = chemical. */
    private static final Map<String, double[]> MULTIPLIERS = Map.of(
            "rha",        new double[]{1.00, 1.00},
            "cast",       new double[]{0.90, 0.90},
            "composite",  new double[]{1.25, 1.80},
            "aluminum",   new double[]{0.55, 0.55},
            "structural", new double[]{0.45, 0.45}
    );

    /** A material name -> lower/known; null/unknown = {@link #DEFAULT}. */
    public static String normalize(String material) {
        // Trims and lowercases, so " Composite " becomes "composite". Any name not in KNOWN falls
        // back to "rha".
        if (material == null) return DEFAULT;
        String x = material.trim().toLowerCase(Locale.ROOT);
        return KNOWN.contains(x) ? x : DEFAULT;
    }

    public static boolean isChemical(String shellType) {
        // Lowercased but not trimmed, unlike normalize, so " heat" counts as kinetic.
        return shellType != null && CHEMICAL_SHELL_TYPES.contains(shellType.toLowerCase(Locale.ROOT));
    }

    /** The resistance multiplier; an unknown material counts as RHA, an unknown shell type as kinetic. */
    public static double multiplier(String material, String shellType) {
        // normalize only returns names in KNOWN. Keep KNOWN and MULTIPLIERS in sync, or a known
        // name with no row gets a multiplier of 1.0 for both shell types.
        double[] m = MULTIPLIERS.get(normalize(material));
        return m == null ? 1.0 : m[isChemical(shellType) ? 1 : 0];
    }
}
