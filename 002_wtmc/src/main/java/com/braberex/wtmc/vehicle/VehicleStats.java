package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <b>Full</b> stats derived from the {@link Blueprint} and {@link PartRegistry}.
 *
 * <p>Depends on {@link VehicleStatsLite} for the total mass.
 */
public final class VehicleStats {

    // ---- Tuning constants -------------------------------------------------

    /** km/h of top speed gained per (hp / tonne). */
    private static final double SPEED_SLOPE_KMH_PER_HP_PER_TON = 0.65;
    /** Base top speed (km/h) before the power/weight term is added. */
    private static final double SPEED_INTERCEPT_KMH = 50.0;
    /** Lower clamp for top speed (km/h). */
    private static final double MIN_SPEED_KMH = 10.0;
    /** Upper clamp for top speed (km/h). */
    private static final double MAX_SPEED_KMH = 75.0;
    /** Seconds to go from standstill to top speed. */
    private static final double SECONDS_TO_TOP_SPEED = 8.0;

    /** Power/weight reference around which the turn-rate scale is 1.0 (hp/tonne). */
    private static final double TURN_RATE_REFERENCE_HP_PER_TON = 15.0;
    /** Lowest turn-rate scale (heavy/under-powered vehicles). */
    private static final double TURN_RATE_SCALE_MIN = 0.6;
    /** Highest turn-rate scale (light/over-powered vehicles). */
    private static final double TURN_RATE_SCALE_MAX = 1.3;

    /** km/h → m/s. */
    private static final double KMH_TO_MS = 1.0 / 3.6;

    /** Fraction of a hull's local AABB volume counted as buoyancy when the hull's buoyancy is auto. */
    private static final double AUTO_BUOYANCY_AABB_FACTOR = 0.9;

    /** Engine power multiplier when fuel is loaded but none of it matches the
     *  engine's {@code engine.fuel} type. */
    public static final double WRONG_FUEL_POWER_FACTOR = 0.6;

    // ---- Result -----------------------------------------------------------

    private final double totalPowerHp;
    private final double massKg;
    private final double powerToWeightHpPerTon;
    private final double maxSpeedMs;
    private final double accelMs2;
    private final double turnRateDegS;
    private final double reverseMaxMs;
    private final double liftCoef;
    private final double buoyancyM3;

    private VehicleStats(
        double totalPowerHp,
        double massKg,
        double powerToWeightHpPerTon,
        double maxSpeedMs,
        double accelMs2,
        double turnRateDegS,
        double reverseMaxMs,
        double liftCoef,
        double buoyancyM3
    ) {
        this.totalPowerHp = totalPowerHp;
        this.massKg = massKg;
        this.powerToWeightHpPerTon = powerToWeightHpPerTon;
        this.maxSpeedMs = maxSpeedMs;
        this.accelMs2 = accelMs2;
        this.turnRateDegS = turnRateDegS;
        this.reverseMaxMs = reverseMaxMs;
        this.liftCoef = liftCoef;
        this.buoyancyM3 = buoyancyM3;
    }

    public double totalPowerHp() { return totalPowerHp; }
    public double massKg() { return massKg; }
    public double powerToWeightHpPerTon() { return powerToWeightHpPerTon; }
    public double maxSpeedMs() { return maxSpeedMs; }
    public double accelMs2() { return accelMs2; }
    public double turnRateDegS() { return turnRateDegS; }
    public double reverseMaxMs() { return reverseMaxMs; }
    public double liftCoef() { return liftCoef; }

    /** Sum of every hull part's buoyancy value (or the AABB-derived auto value). */
    public double buoyancyM3() { return buoyancyM3; }

    // ---- Computation ------------------------------------------------------

    /**
     * Compute stats from a blueprint. A null blueprint or registry gives all-zero
     * stats; without engine power only mass, lift and buoyancy are filled in.
     *
     * <p>Uses {@link VehicleStatsLite#compute} for the mass, then aggregates
     * the remaining values from the raw blueprint.
     */
    public static VehicleStats compute(Blueprint bp, PartRegistry registry) {
        if (bp == null || registry == null) {
            // Mass is zero here too, since VehicleStatsLite is never consulted.
            return new VehicleStats(0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        // 1. Mass from VehicleStatsLite.
        VehicleStatsLite lite = VehicleStatsLite.compute(bp, registry);
        double massKg = lite.totalMassKg();

        // 2. Fuel types carried by the fitted fuel modules; used below to scale
        // engine.powerHp when the tanks don't carry the type an engine wants.
        Set<String> loadedFuelTypes = new HashSet<>();
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            PartDef def = registry.resolve(e.getValue().module());
            if (def != null && def.fuel() != null) {
                // Lower-casing with Locale.ROOT makes the match case-insensitive whatever the
                // default locale is. The set collapses tanks of the same type.
                loadedFuelTypes.add(def.fuel().type().toLowerCase(Locale.ROOT));
            }
        }

        // 3. Engine power (sum across all engine modules, mismatch-adjusted).
        double totalPowerHp = 0;
        for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
            PartDef def = registry.resolve(e.getValue().module());
            if (def != null && def.engine() != null) {
                double factor = 1.0;
                // With no fuel module fitted there is no penalty. The 0.6 factor applies only when
                // some fuel is loaded and none of it is the type this engine wants.
                if (!loadedFuelTypes.isEmpty()) {
                    // Engines without an authored fuel want "diesel".
                    String wants = def.engine().fuel() == null
                        ? "diesel"
                        : def.engine().fuel().toLowerCase(Locale.ROOT);
                    if (!loadedFuelTypes.contains(wants)) {
                        factor = WRONG_FUEL_POWER_FACTOR;
                    }
                }
                // The factor applies to each engine separately, so mixed engines can be partly
                // penalised. Example: 400 hp diesel plus 200 hp petrol with only diesel loaded
                // gives 400 + 120 = 520 hp.
                totalPowerHp += def.engine().powerHp() * factor;
            }
        }

        // 4. Aero (lift coef) and buoyancy (m^3).
        double liftCoef = computeLiftCoef(bp, registry);
        double buoyancyM3 = computeBuoyancyM3(bp, registry);

        // 5. Kinematics are all derived from totalPowerHp; without power they stay zero.
        if (totalPowerHp <= 0) {
            // Mass, lift and buoyancy are still reported so an unpowered blueprint shows its
            // weight and flotation.
            return new VehicleStats(0, massKg, 0, 0, 0, 0, 0, liftCoef, buoyancyM3);
        }

        // Kinematics need a mobility part only for turn rate and reverse. Speed and acceleration
        // are still filled in without one.
        PartDef mobilityPart = findMobility(bp, registry);
        PartDef.Mobility mobility = mobilityPart == null ? null : mobilityPart.mobility();

        // 6. Top speed: speed_kmh = 0.65 × hpPerTon + 50, clamped [10, 75].
        double massTon = massKg / 1000.0;
        // With massTon at zero, powerToWeight is 0, so speed falls back to the 50 km/h intercept
        // and the turn scale drops to its 0.6 floor.
        double powerToWeight = massTon > 0 ? totalPowerHp / massTon : 0.0;
        // Example: 300 hp on 20 t is 15 hp/t, giving 0.65 × 15 + 50 = 59.75 km/h, about 16.6 m/s.
        // The 75 km/h cap is reached from about 38.5 hp/t. The 10 km/h floor only matters if
        // powerToWeight goes negative.
        double maxSpeedKmh = clamp(
            SPEED_SLOPE_KMH_PER_HP_PER_TON * powerToWeight + SPEED_INTERCEPT_KMH,
            MIN_SPEED_KMH, MAX_SPEED_KMH);
        double maxSpeedMs = maxSpeedKmh * KMH_TO_MS;

        // 7. Accel: time_to_max = 8 s ⇒ accel = maxSpeed / 8.
        double accelMs2 = maxSpeedMs / SECONDS_TO_TOP_SPEED;

        // 8. Turn rate / reverse ratio.
        double turnRateDegS = 0;
        double reverseMaxMs = 0;
        if (mobility != null) {
            // Power-to-weight scales the turn rate relative to 15 hp/tonne,
            // clamped to [0.6, 1.3].
            double scale = clamp(powerToWeight / TURN_RATE_REFERENCE_HP_PER_TON,
                TURN_RATE_SCALE_MIN, TURN_RATE_SCALE_MAX);
            // Example: at 15 hp/t the part's authored turn rate is used unchanged. At 30 hp/t it
            // is capped at 1.3 times that rate.
            turnRateDegS = mobility.turnRateDegS() * scale;

            // Reverse maxSpeed comes from the first fitted gearbox's reverse ratio;
            // defaults to the mobility part's reverse ratio.
            double reverseRatio = mobility.reverseRatio();
            // Only the first gearbox met in the modules map's iteration order counts. Any further
            // gearboxes are ignored.
            for (Map.Entry<String, Blueprint.ModuleEntry> e : bp.modules().entrySet()) {
                PartDef def = registry.resolve(e.getValue().module());
                if (def != null && def.gearbox() != null) {
                    reverseRatio = def.gearbox().reverseRatio();
                    break;
                }
            }
            // Reverse speed scales the already-clamped forward top speed. It stays zero when no
            // part has a mobility definition.
            reverseMaxMs = maxSpeedMs * reverseRatio;
        }

        return new VehicleStats(
            totalPowerHp, massKg, powerToWeight,
            maxSpeedMs, accelMs2, turnRateDegS, reverseMaxMs, liftCoef, buoyancyM3);
    }

    private static double computeLiftCoef(Blueprint bp, PartRegistry registry) {
        double total = 0;
        // Only placed parts with a wing definition add lift area; modules never contribute.
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            PartDef def = registry.resolve(e.getValue().part());
            if (def == null) continue;
            if (def.wing() != null) total += def.wing().liftAreaM2();
        }
        return total;
    }

    private static double computeBuoyancyM3(Blueprint bp, PartRegistry registry) {
        double total = 0;
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            PartDef def = registry.resolve(e.getValue().part());
            if (def == null) continue;
            // The match is exact and case-sensitive; other categories add no buoyancy even if they
            // define it.
            if (!"hull".equals(def.category())) continue;
            PartDef.Buoyancy b = def.buoyancy();
            if (b == null) continue;
            if (b.isAuto()) {
                // AABB-derived value — load mesh, read AABB, scale.
                total += AUTO_BUOYANCY_AABB_FACTOR * aabbVolumeM3(def, registry);
            } else {
                total += b.valueM3();
            }
        }
        return total;
    }

    /** Local AABB volume of the part's mesh. 0 when the mesh fails to load or the box is degenerate. */
    private static double aabbVolumeM3(PartDef def, PartRegistry registry) {
        ObjMesh mesh = registry.getOrLoadMesh(def);
        if (mesh == null) return 0;
        ObjMesh.Aabb box = mesh.aabb();
        double dx = box.maxX - box.minX;
        double dy = box.maxY - box.minY;
        double dz = box.maxZ - box.minZ;
        // A flat or inverted box counts as zero rather than a negative volume.
        if (dx <= 0 || dy <= 0 || dz <= 0) return 0;
        return dx * dy * dz;
    }

    private static PartDef findMobility(Blueprint bp, PartRegistry registry) {
        // The first part with mobility in the parts map's iteration order wins.
        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            PartDef def = registry.resolve(e.getValue().part());
            if (def != null && def.mobility() != null) return def;
        }
        return null;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
