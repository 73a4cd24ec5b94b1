/*
 * Picks the best thermal sensor among a blueprint's modules and returns it as a Capability.
 * resolve looks up each module in the registry and wraps any thermal stats it finds. It keeps the
 * winner by compare, which ranks generation first, then resolutionScale, then maxRangeM.
 */
package com.braberex.wtmc.combat;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

public final class ThermalVision {
    public record Capability(int generation, double maxRangeM,
                             double resolutionScale, double noiseStrength) {
        /**
         * Generation 2 gives "thermal_gen2".
         */
        public String profileId() { return "thermal_gen" + generation; }
    }

    private ThermalVision() {}

    public static Capability resolve(Blueprint blueprint, PartRegistry registry) {
        // A null input and a blueprint with no thermal module both give null.
        if (blueprint == null || registry == null) return null;
        Capability best = null;
        for (Blueprint.ModuleEntry entry : blueprint.modules().values()) {
            PartDef def = registry.resolve(entry.module());
            if (def == null || def.thermal() == null) continue;
            PartDef.Thermal thermal = def.thermal();
            Capability candidate = new Capability(thermal.generation(), thermal.maxRangeM(),
                thermal.resolutionScale(), thermal.noiseStrength());
            // Only a strictly better candidate replaces best, so on a full tie the module met
            // first stays; noiseStrength never affects the choice.
            if (best == null || compare(candidate, best) > 0) best = candidate;
        }
        return best;
    }

    private static int compare(Capability a, Capability b) {
        int generation = Integer.compare(a.generation(), b.generation());
        if (generation != 0) return generation;
        int resolution = Double.compare(a.resolutionScale(), b.resolutionScale());
        if (resolution != 0) return resolution;
        return Double.compare(a.maxRangeM(), b.maxRangeM());
    }
}
