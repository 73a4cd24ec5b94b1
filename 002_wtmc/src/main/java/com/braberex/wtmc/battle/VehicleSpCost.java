package com.braberex.wtmc.battle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleStatsLite;

import java.util.Map;

/**
 * Derives a vehicle's SP cost from config-tunable coefficients applied to
 * its mass, number of weapons and largest caliber, clamped to the
 * configured minimum / maximum cost.
 */
public final class VehicleSpCost {

    private VehicleSpCost() {
    }

    /**
     * Computes an SP cost for the supplied blueprint, clamped to the
     * {@link BattleConfig#spMinCost}/{@link BattleConfig#spMaxCost} band.
     * Returns {@code config.spMinCost} if the blueprint or the registry is
     * missing, or 0 if the config is missing.
     */
    public static int of(Blueprint bp, PartRegistry registry, BattleConfig config) {
        if (bp == null || registry == null || config == null) {
            return config == null ? 0 : config.spMinCost;
        }
        double massKg = VehicleStatsLite.compute(bp, registry).totalMassKg();
        // Example: 30,000 kg is 30 t; with a mass coefficient of 10, that term adds 300.
        double massTon = massKg / 1000.0;
        // Gun part count + largest caliber over all placed weapon parts.
        double maxCaliber = 0.0;
        int gunCount = 0;
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            PartDef def = registry.resolve(e.getValue().part());
            // Parts the registry cannot resolve add no gun count or caliber term.
            if (def == null) continue;
            if (def.weapon() != null) {
                gunCount++;
                if (def.weapon().caliberMm() > maxCaliber) maxCaliber = def.weapon().caliberMm();
            }
        }
        double rawCost = massTon * config.spMassCoeff
                + maxCaliber * config.spCaliberCoeff
                + gunCount * config.spGunCoeff;
        // The cost is clamped, then rounded to the nearest whole SP. If the minimum exceeds the
        // maximum, the minimum wins.
        int clamped = (int) Math.round(clamp(rawCost, config.spMinCost, config.spMaxCost));
        return clamped;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
