package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.Map;

/**
 * The fire path's damage relation:
 * {@code damage/shot = 20 + caliber_mm × 0.5 + heFillerG / 100}. No pen formula,
 * no armor resolution. Max HP is the root part's {@code structureHp} (so it
 * needs the registry to resolve the root part). Pure.
 */
public final class VehicleDamage {
    /**
     * Damage rises half a point per mm of caliber and one point per 100 g of HE filler.
     */
    public static final double BASE_DAMAGE = 20.0;
    public static final double CALIBER_DAMAGE_PER_MM = 0.5;
    public static final double HE_FILLER_DAMAGE_DIVISOR = 100.0;
    /** Fallback tank HP when the root part cannot be resolved. */
    public static final double FALLBACK_MAX_HP = 100.0;

    private VehicleDamage() {}

    /**
     * Damage for one shot of the given caliber and HE filler mass
     * ({@code null} filler counts as 0).
     */
    public static double damageOf(double caliberMm, Double heFillerG) {
        // Worked example: 76 mm with 500 g of filler gives 20 + 38 + 5 = 63.
        double secondary = (heFillerG == null) ? 0.0 : heFillerG;
        return BASE_DAMAGE
            + caliberMm * CALIBER_DAMAGE_PER_MM
            + secondary / HE_FILLER_DAMAGE_DIVISOR;
    }

    /**
     * The tank's max HP — the root part's {@code structureHp}, else the fallback. Needs the
     * registry to resolve the root part; pure given the two.
     */
    public static double maxHp(Blueprint bp, PartRegistry registry) {
        // Each unresolvable step falls back to FALLBACK_MAX_HP rather than throwing.
        if (bp == null || registry == null) return FALLBACK_MAX_HP;
        String root = bp.root();
        if (root == null) return FALLBACK_MAX_HP;
        Map<String, Blueprint.PartEntry> parts = bp.parts();
        Blueprint.PartEntry rootEntry = parts.get(root);
        if (rootEntry == null) return FALLBACK_MAX_HP;
        PartDef rootDef = registry.resolve(rootEntry.part());
        if (rootDef == null) return FALLBACK_MAX_HP;
        // The root part's structureHp is returned as it is.
        return rootDef.structureHp();
    }
}
