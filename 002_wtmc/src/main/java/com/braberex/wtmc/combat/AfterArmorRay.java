package com.braberex.wtmc.combat;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * The geometry of rays INSIDE the hull: hit-tests against modules, not plates.
 * Armor is already behind us; now we write down which modules are on the
 * shot/fragment path and in what ORDER -- by distance from the armor point
 * (closer hit first).
 */
public final class AfterArmorRay {

    private AfterArmorRay() {}

    /** A hit on one module with an entry distance along the ray. */
    public record ModuleHit(ModuleMap.Module module, double distance) {}

    /**
     * Distance of a ray into the module's volume, or null for a miss. Uses the
     * module's local-space AABB when it has one, otherwise its bounding sphere.
     */
    private static Double hitDistance(Vector3f from, Vector3f dirUnit,
                                      double maxLength, ModuleMap.Module module) {
        return module.hasBox()
                ? boxHitDistance(from, dirUnit, maxLength, module.boxMin(), module.boxMax())
                : sphereHitDistance(from, dirUnit, maxLength, module);
    }

    /**
     * Distance along the ray to the point closest to the module's center, if that
     * point lies within the module's radius; null on a miss.
     */
    private static Double sphereHitDistance(Vector3f from, Vector3f dirUnit,
                                            double maxLength, ModuleMap.Module module) {
        // t is clamped to the segment [0, maxLength], so a module behind the origin or past the
        // ray end is measured from the nearest endpoint. The returned distance is the
        // closest-approach point, not where the ray enters the sphere.
        Vector3f toModule = new Vector3f(module.localPos()).sub(from);
        double t = toModule.dot(dirUnit);
        t = Math.max(0.0, Math.min(maxLength, t));
        Vector3f closest = new Vector3f(dirUnit).mul((float) t).add(from);
        double distSq = closest.distanceSquared(module.localPos());
        double r = module.radius();
        if (distSq > r * r) return null;
        return t;
    }

    /**
     * Entry distance (the nearest) of a ray into the module's local AABB, or null on a miss.
     * Slab method: for each axis we intersect the ray-entry interval
     * [t1,t2] with a running [tMin,tMax]; empty intersection = miss.
     * Ray inside the box -> entrance 0 (counted on the path).
     */
    private static Double boxHitDistance(Vector3f from, Vector3f dirUnit, double maxLength,
                                         Vector3f boxMin, Vector3f boxMax) {
        // Starting from [0, maxLength] clips the hit to the ray segment. A box lying wholly behind
        // the origin ends with tMax < 0 <= tMin and counts as a miss.
        double tMin = 0.0;
        double tMax = maxLength;
        for (int axis = 0; axis < 3; axis++) {
            double s = component(from, axis);
            double d = component(dirUnit, axis);
            double lo = component(boxMin, axis);
            double hi = component(boxMax, axis);
            // A near-zero component is treated as parallel to that slab, so the division below
            // never runs with a divisor close to 0.
            if (Math.abs(d) > 1e-9) {
                double t1 = (lo - s) / d;
                double t2 = (hi - s) / d;
                if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
            } else if (s < lo || s > hi) {
                return null; // parallel to the slab and outside -- the ray doesn't cross the box
            }
        }
        if (tMax < tMin) return null;
        return Math.max(0.0, Math.min(maxLength, tMin));
    }

    private static double component(Vector3f v, int axis) {
        return switch (axis) {
            case 0 -> v.x;
            case 1 -> v.y;
            default -> v.z;
        };
    }

    /**
     * The shot's internal track after penetrating armor.
     *
     * @param sparePenMm what's left of penetrating power (mm, after the armor and up to here) >0
     * @param modules    the modules to test (localPos + optional AABB)
     * @return hits in order of distance; each hit costs {@code internalHitCostMm} of the spare penetration
     */
    public static List<ModuleHit> mainRay(Vector3f from, Vector3f dirUnit, double sparePenMm,
                                          List<ModuleMap.Module> modules, DamageModelConfig config) {
        List<ModuleHit> hits = new ArrayList<>();
        // Non-positive spare penetration or an empty module list gives an empty list.
        if (sparePenMm <= 0.0 || modules.isEmpty()) return hits;

        double maxLength = config.internalRayLengthM;
        List<ModuleHit> candidates = new ArrayList<>();
        for (ModuleMap.Module m : modules) {
            Double dist = hitDistance(from, dirUnit, maxLength, m);
            if (dist != null) candidates.add(new ModuleHit(m, dist));
        }
        // List.sort is stable, so modules at equal distance keep their order from the modules
        // list.
        candidates.sort((a, b) -> Double.compare(a.distance(), b.distance()));

        double budget = sparePenMm;
        // The budget is checked before each hit, so the last hit may overdraw it. Example:
        // sparePenMm 25 with a cost of 10 takes hits while the budget is 25, 15 and 5, giving 3
        // hits. A cost of zero or less takes every candidate.
        for (ModuleHit hit : candidates) {
            if (budget <= 0.0) break;
            hits.add(hit);
            budget -= config.internalHitCostMm;
        }
        return hits;
    }

    /**
     * Fragment cone rays with count, half-angle and length taken from
     * {@link DamageModelConfig}.
     */
    public static List<ModuleHit> fragmentRays(Vector3f from, Vector3f dirUnit,
                                               List<ModuleMap.Module> modules,
                                               DamageModelConfig config) {
        return fragmentRays(from, dirUnit, modules, config.fragmentConeCount,
                config.fragmentConeHalfAngleDeg, config.fragmentConeLengthM);
    }

    /** A fan of {@code count} fragment rays on a cone of the given half-angle around dirUnit. */
    public static List<ModuleHit> fragmentRays(Vector3f from, Vector3f dirUnit,
                                               List<ModuleMap.Module> modules,
                                               int count, double halfAngleDeg, double maxLength) {
        List<ModuleHit> hits = new ArrayList<>();
        if (modules.isEmpty() || count <= 0) return hits;

        double halfAngleRad = Math.toRadians(halfAngleDeg);
        // Normalized again here, so a direction that is not unit length still gives correct cone
        // angles.
        Vector3f axis = new Vector3f(dirUnit).normalize();
        Vector3f basisU = perpendicular(axis);
        // basisU, basisV and axis are mutually perpendicular, so every offsetDir lies on the unit
        // circle around the axis.
        Vector3f basisV = new Vector3f(axis).cross(basisU).normalize();

        for (int i = 0; i < count; i++) {
            // Azimuths are evenly spaced and start along basisU; for example, count 8 gives 45
            // degree steps. No ray runs along the axis itself, and a half-angle of 0 makes all
            // count rays identical.
            double azimuth = (2.0 * Math.PI * i) / count;
            Vector3f offsetDir = new Vector3f(basisU).mul((float) Math.cos(azimuth))
                    .add(new Vector3f(basisV).mul((float) Math.sin(azimuth)));
            // Cone direction: tilted from the axis by the cone half-angle.
            Vector3f fragDir = new Vector3f(axis).mul((float) Math.cos(halfAngleRad))
                    .add(offsetDir.mul((float) Math.sin(halfAngleRad)))
                    .normalize();

            // Each fragment ray hits only the nearest module on its path.
            ModuleHit nearest = null;
            for (ModuleMap.Module m : modules) {
                Double dist = hitDistance(from, fragDir, maxLength, m);
                if (dist != null && (nearest == null || dist < nearest.distance())) {
                    nearest = new ModuleHit(m, dist);
                }
            }
            // Rays that miss add nothing, so the result holds at most count entries. One module
            // can appear several times if several rays reach it first.
            if (nearest != null) hits.add(nearest);
        }
        return hits;
    }

    /** Any vector perpendicular to the given one (the reference avoids a degenerate cross). */
    private static Vector3f perpendicular(Vector3f v) {
        // When v is close to the Y axis, a cross product with Y would be near zero, so X is used
        // instead. The 0.99 test assumes v is unit length.
        Vector3f reference = Math.abs(v.y) < 0.99f
                ? new Vector3f(0f, 1f, 0f)
                : new Vector3f(1f, 0f, 0f);
        return new Vector3f(reference).cross(v).normalize();
    }
}
