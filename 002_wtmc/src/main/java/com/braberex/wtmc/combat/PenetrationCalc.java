package com.braberex.wtmc.combat;

import org.joml.Vector3f;

/**
 * Pure (no-Minecraft) penetration math:
 *
 * <pre>
 *   thicknessEff = T_nominal / cos^N(angle)
 *   pen          = interpolate(shell.pen, distance)
 *   pen         *= (1 + U(-1, 1) * penRandomness)
 * </pre>
 *
 * <p>Ricochet probability curve:
 * <pre>
 *   p(angle) = 0                                      if angle <= α_base
 *              (angle - α_base) / (α_full - α_base)   if α_base < angle < α_full
 *              1                                      if angle >= α_full
 * </pre>
 */
public final class PenetrationCalc {

    private PenetrationCalc() {}

    public enum Outcome {
        /** Bounced off. */
        RICOCHET,
        /** Did not ricochet, but the plate was too thick. */
        NON_PEN,
        /** Penetrated. */
        PEN
    }

    /**
     * Result of a single shell × face resolve, with the penetration and
     * effective thickness that were compared.
     */
    public record Result(
            Outcome outcome,
            double penMm,
            double effMm
    ) { }

    /**
     * Interpolate the shell's penetration value at the given distance.
     * Returns {@code 0} for shells with no penetration table,
     * {@code penMm[0]} for heat shells and single-point tables, and a linear
     * interpolation for multi-point tables.
     */
    public static double penAtDistance(ShellSpec shell, double distM) {
        double[] pen = shell.penMm();
        double[] dist = shell.penDistM();
        // resolve never reaches this branch with an empty table, because it switches to hePenMm
        // first.
        if (pen == null || pen.length == 0) return 0.0;
        // Heat / single-point tables ignore distance and return penMm[0].
        if ("heat".equals(shell.type()) || pen.length == 1 || dist == null || dist.length < 2) {
            return pen[0];
        }
        // Clamp to endpoints, no extrapolation.
        if (distM <= dist[0]) return pen[0];
        int last = dist.length - 1;
        if (distM >= dist[last]) return pen[last];
        // Linear walk over the table.
        for (int i = 0; i < last; i++) {
            if (distM >= dist[i] && distM <= dist[i + 1]) {
                // Two equal distances would make t divide by zero, so the first of the pair wins.
                if (dist[i + 1] == dist[i]) return pen[i];
                double t = (distM - dist[i]) / (dist[i + 1] - dist[i]);
                // Example: dist {0, 1000}, pen {100, 80} at 250 m gives t = 0.25 and pen 95.
                return pen[i] + (pen[i + 1] - pen[i]) * t;
            }
        }
        // Reached only when the distances are not ascending.
        return pen[last];
    }

    /**
     * Penetration derived from the HE filler mass: a base value plus a
     * cube-root term. Used when the shell has no {@code penMm} table.
     */
    public static double hePenMm(double fillerG, DamageModelConfig cfg) {
        // A null filler is passed in as 0, which leaves hePenBase alone. Example: 64 g of filler
        // gives hePenBase + 4 × hePenCbrtCoeff.
        return cfg.hePenBase + cfg.hePenCbrtCoeff * Math.cbrt(fillerG);
    }

    /**
     * Effective plate thickness seen by the shell after the slope normalization.
     * Pure function of {@code nominalMm} / {@code angleDeg} / armour type.
     * Near-grazing angles return a huge thickness.
     */
    public static double effectiveThickness(double nominalMm,
                                            double angleDeg,
                                            String armourType,
                                            DamageModelConfig cfg) {
        DamageModelConfig.TypeParams p = cfg.paramsFor(armourType);
        double cos = Math.cos(Math.toRadians(angleDeg));
        // This covers angles at or past about 90°, where cos is near zero or negative. The huge
        // finite value avoids dividing by zero and raising a negative base to a fractional power,
        // and no penetration exceeds it.
        if (cos <= 1e-6) return Double.MAX_VALUE / 2;
        // Example: with slopeExponent 1, 100 mm at 60° gives 200 mm.
        return nominalMm / Math.pow(cos, p.slopeExponent);
    }

    /**
     * Probability that the shell ricochets at the given angle.
     * Returns {@code 0} up to {@code ricochetStartDeg} and {@code 1} from
     * {@code ricochetCertainDeg}, with a linear ramp in between.
     */
    public static double ricochetProbability(double angleDeg,
                                             String armourType,
                                             DamageModelConfig cfg) {
        DamageModelConfig.TypeParams p = cfg.paramsFor(armourType);
        if (angleDeg <= p.ricochetStartDeg) return 0.0;
        if (angleDeg >= p.ricochetCertainDeg) return 1.0;
        double span = p.ricochetCertainDeg - p.ricochetStartDeg;
        if (span <= 0) return 1.0;
        // Example: start 30° and certain 70° at 50° gives 0.5.
        return (angleDeg - p.ricochetStartDeg) / span;
    }

    /**
     * Resolve a shell × face pair into an {@link Outcome}. The pen-vs-thickness
     * comparison uses a ±{@link DamageModelConfig#penRandomness} jitter on the
     * shell side.
     *
     * @param shell      shell spec (penMm + penDistM tables, type discriminator)
     * @param distM      shell→target distance in metres
     * @param angleDeg   incidence angle in degrees
     * @param armourThicknessMm nominal plate thickness
     * @param randRicoch uniform [0, 1) used to compare against ricochet probability
     * @param randPenSpread uniform [0, 1) used to derive the penetration spread
     */
    public static Result resolve(
            ShellSpec shell,
            double distM,
            double angleDeg,
            double armourThicknessMm,
            double randRicoch,
            double randPenSpread,
            DamageModelConfig cfg
    ) {
        String type = shell.type();

        double basePen;
        // Shells without a penMm table fall back to the filler-driven value.
        if (shell.penMm() == null || shell.penMm().length == 0) {
            basePen = hePenMm(shell.heFillerG() != null ? shell.heFillerG() : 0.0, cfg);
        } else {
            basePen = penAtDistance(shell, distM);
        }

        double effT = effectiveThickness(armourThicknessMm, angleDeg, type, cfg);

        double penForThreshold = basePen;
        // Example: penRandomness 0.1 gives a multiplier of 0.9 at rand 0 and 1.0 at rand 0.5,
        // approaching 1.1 as rand nears 1.
        double spread = 1.0 + cfg.penRandomness * (2.0 * randPenSpread - 1.0);
        penForThreshold *= spread;

        // Ricochet first — angle gate before thickness gate.
        double pr = ricochetProbability(angleDeg, type, cfg);
        // This takes the top pr slice of [0,1). With pr = 0 it never ricochets, because rand stays
        // below 1, and with pr = 1 it always does.
        if (randRicoch >= 1.0 - pr) {
            // The Result reports the unjittered basePen. The spread only affects the PEN decision.
            return new Result(Outcome.RICOCHET, basePen, effT);
        }
        // The comparison is strict, so a jittered penetration exactly equal to the thickness is
        // NON_PEN.
        if (penForThreshold > effT) {
            return new Result(Outcome.PEN, basePen, effT);
        }
        return new Result(Outcome.NON_PEN, basePen, effT);
    }

    /**
     * Incidence angle between the reversed velocity direction and the surface
     * normal. 0 = head-on hit, 90 = glancing. Returns degrees in [0, 180].
     */
    public static double incidenceAngleDeg(Vector3f velocityDirUnit,
                                           Vector3f surfaceNormalUnit) {
        // Surface normal faces outward; velocity opposes it for a hit.
        Vector3f v = new Vector3f(velocityDirUnit).normalize();
        Vector3f n = new Vector3f(surfaceNormalUnit).normalize();
        double cos = -v.dot(n); // head-on → cos = 1, glancing → cos = 0
        // Clamping keeps acos defined when rounding pushes the dot product slightly past ±1.
        // Angles above 90 mean the velocity points along the normal.
        cos = Math.max(-1.0, Math.min(1.0, cos));
        return Math.toDegrees(Math.acos(cos));
    }
}
