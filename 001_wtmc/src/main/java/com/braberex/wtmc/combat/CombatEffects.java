/*
 * Spawns server-side particle effects for combat: weapon muzzle blasts, ammo-rack detonations,
 * armor penetration and ricochet sparks, ground impacts and vehicle destruction. Each public
 * method builds its effect from several world.method_65096 calls, some made through the shared
 * helpers cone, radialBurst and groundPressureDust, which scatter particles around a direction
 * using jitter drawn from a class_5819. A muzzle blast first normalizes the firing direction and
 * sizes everything by CombatEffectMath.muzzleScale, and scaledCount keeps its particle counts
 * between 1 and 96. The class holds no state beyond two constant particle values and cannot be
 * instantiated from outside.
 */
package com.braberex.wtmc.combat;

import java.util.Locale;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3218;
import net.minecraft.class_5819;
import net.minecraft.class_9381;

/**
 * Server-side visual effects for combat events. All particles are spawned through the
 * server world so they are broadcast to nearby players automatically.
 */
public final class CombatEffects {
    private CombatEffects() {}

    /**
     * One glow particle value shared by the cannon, autocannon and mg blasts, so it is built once
     * rather than on every shot.
     */
    private static final class_2390 MUZZLE_GLOW = new class_2390(0xFFCC66, 2.0f);
    /**
     * Shared flash particle, used by ammoDetonation and by groundImpact once the explosive scale
     * reaches 1.5.
     */
    private static final class_9381 FIREBALL_FLASH = class_9381.method_58256(class_2398.field_17909, 0xFFFF8833);

    /** Muzzle effects when a weapon discharges. {@code type} is matched case-insensitively:
     * <ul>
     *   <li>{@code cannon} — glow, radial burst, cones, smoke trail and ground dust</li>
     *   <li>{@code autocannon} — small glow and cones</li>
     *   <li>{@code mg} — small glow and two light cones</li>
     *   <li>{@code rocket} / {@code missile} — backblast cones behind the launcher</li>
     * </ul>
     */
    /** Overload for call sites without caliber data: assumes a 75 mm weapon. */
    public static void muzzleBlast(class_3218 world, class_243 muzzlePos, class_243 direction, String type) {
        // The scale is then whatever CombatEffectMath.muzzleScale returns for this type at 75.0.
        muzzleBlast(world, muzzlePos, direction, type, 75.0);
    }

    public static void muzzleBlast(class_3218 world, class_243 muzzlePos, class_243 direction, String type,
                                   double caliberMm) {
        // Randomness comes from the world's own class_5819 field, so callers cannot seed or replay
        // these effects.
        class_5819 rng = world.field_9229;
        // A null type becomes "" and falls through to the default branch, which spawns nothing;
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        // A direction at or below the 1.0e-8 threshold falls back to the unit vector (0, 0, 1), so
        // every later offset and cone works on a non-degenerate axis.
        class_243 axis = direction.method_1027() > 1.0e-8 ? direction.method_1029() : new class_243(0, 0, 1);
        double scale = CombatEffectMath.muzzleScale(t, caliberMm);
        // The emission point moves 0.12 * scale along the axis, for example 0.12 blocks ahead at
        // scale 1 or 0.24 at scale 2; the rocket branch ignores this point and uses muzzlePos
        // itself.
        class_243 muzzle = muzzlePos.method_1019(axis.method_1021(0.12 * scale));

        switch (t) {
            case "cannon" -> {
                world.method_65096(MUZZLE_GLOW,
                    muzzle.field_1352, muzzle.field_1351, muzzle.field_1350, 3, 0.06, 0.06, 0.06, 0.0);
                // For example, at scale 2 the burst gets 16 particles and the three cones that
                // follow get 10, 24 and 16.
                radialBurst(world, class_2398.field_11204, muzzle, axis,
                    scaledCount(8, scale), 0.16, 0.45 * scale, rng);
                cone(world, class_2398.field_11240, muzzle, axis, scaledCount(5, scale), 0.12, 0.8 * scale, rng);
                cone(world, class_2398.field_11237, muzzle, axis, scaledCount(12, scale), 0.34, 0.3 * scale, rng);
                cone(world, class_2398.field_11251, muzzle, axis, scaledCount(8, scale), 0.26, 0.2 * scale, rng);
                // The trail length uses a scale capped at 1.5, so it never exceeds round(6 * 1.5)
                // = 9 puffs, spaced 0.2 apart out to 1.6 blocks along the axis; only the spread of
                // each puff keeps growing with the full scale.
                for (int i = 0; i < scaledCount(6, Math.min(scale, 1.5)); i++) {
                    class_243 p = muzzle.method_1019(axis.method_1021(0.2 * i));
                    world.method_65096(class_2398.field_17430,
                        p.field_1352, p.field_1351, p.field_1350, 1, 0.14 * scale, 0.12 * scale, 0.14 * scale, 0.003);
                }
                // Runs only for cannons and may spawn nothing if no ground lies below the muzzle.
                groundPressureDust(world, muzzle, axis, scale, rng);
            }
            case "autocannon" -> {
                world.method_65096(MUZZLE_GLOW,
                    muzzle.field_1352, muzzle.field_1351, muzzle.field_1350, 1, 0.03, 0.03, 0.03, 0.0);
                cone(world, class_2398.field_11240, muzzle, axis, scaledCount(3, scale), 0.11, 0.55 * scale, rng);
                // Only the first cone's speed grows with scale; this cone and the next keep fixed
                // speeds, so a larger caliber adds particles without throwing them faster.
                cone(world, class_2398.field_11251, muzzle, axis, scaledCount(5, scale), 0.22, 0.16, rng);
                cone(world, class_2398.field_11237, muzzle, axis, scaledCount(2, scale), 0.28, 0.12, rng);
            }
            case "mg" -> {
                world.method_65096(MUZZLE_GLOW,
                    muzzle.field_1352, muzzle.field_1351, muzzle.field_1350, 1, 0.02, 0.02, 0.02, 0.0);
                // Counts and speeds here are fixed, so for mg the scale only affects how far ahead
                // of muzzlePos the emission point sits.
                cone(world, class_2398.field_11240, muzzle, axis, 1, 0.08, 0.5, rng);
                cone(world, class_2398.field_11251, muzzle, axis, 3, 0.12, 0.1, rng);
            }
            case "rocket", "missile" -> {
                // The reversed axis aims all three cones behind the launcher, and they start at
                // muzzlePos rather than at the forward-offset point.
                class_243 back = axis.method_1021(-1.0);
                cone(world, class_2398.field_11237, muzzlePos, back, scaledCount(13, scale), 0.48, 0.62 * scale, rng);
                cone(world, class_2398.field_11204, muzzlePos, back, scaledCount(9, scale), 0.38, 0.48 * scale, rng);
                cone(world, class_2398.field_11240, muzzlePos, back, scaledCount(6, scale), 0.16, 1.05 * scale, rng);
            }
            default -> {}
        }
    }

    /**
     * Rounds base * scale and clamps it to 1..96: base 8 at scale 0.05 gives 0 and is raised to 1,
     * base 12 at scale 10 gives 120 and is cut to 96, and a NaN scale rounds to 0 and also yields
     * 1.
     */
    private static int scaledCount(int base, double scale) {
        return Math.max(1, Math.min(96, (int) Math.round(base * scale)));
    }

    /**
     * Builds two vectors perpendicular to the axis and spreads count directions evenly around that
     * ring, each pushed forward by forwardBias along the axis; the axis is expected to be unit
     * length, as muzzleBlast provides.
     */
    private static void radialBurst(class_3218 world, class_2394 particle, class_243 origin,
                                    class_243 axis, int count, double forwardBias, double speed, class_5819 rng) {
        // The reference vector switches to (1, 0, 0) when the axis is nearly vertical (|y| of 0.9
        // or more), because crossing a near-vertical axis with (0, 1, 0) would give an almost zero
        // side vector.
        class_243 up = Math.abs(axis.field_1351) < 0.9 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
        class_243 side = axis.method_1036(up).method_1029();
        class_243 lift = axis.method_1036(side).method_1029();
        for (int i = 0; i < count; i++) {
            // The angle steps by one full turn divided by count, and each step is nudged by up to
            // a quarter step; with 8 particles that is 45° steps with up to 11.25° of jitter.
            double theta = Math.PI * 2.0 * (i + rng.method_43058() * 0.25) / count;
            class_243 dir = side.method_1021(Math.cos(theta)).method_1019(lift.method_1021(Math.sin(theta))).method_1019(axis.method_1021(forwardBias));
            world.method_65096(particle, origin.field_1352, origin.field_1351, origin.field_1350, 0,
                dir.field_1352, dir.field_1351, dir.field_1350, speed);
        }
    }

    /**
     * Looks for ground 0.7 * scale blocks ahead of the muzzle, moving only in x and z, and kicks
     * dust outward in a ring just above that surface.
     */
    private static void groundPressureDust(class_3218 world, class_243 muzzle, class_243 axis, double scale, class_5819 rng) {
        double x = muzzle.field_1352 + axis.field_1352 * 0.7 * scale;
        double z = muzzle.field_1350 + axis.field_1350 * 0.7 * scale;
        // Searches at most 7 blocks down from the muzzle's height; a NaN result means no surface
        // was found and the effect is skipped.
        double groundY = groundTopBelow(world, x, muzzle.field_1351, z, 7);
        if (!Double.isFinite(groundY)) {
            return;
        }
        int count = scaledCount(11, scale);
        for (int i = 0; i < count; i++) {
            double theta = Math.PI * 2.0 * (i + rng.method_43058() * 0.35) / count;
            // Speed ranges from 0.22 to 0.44 times scale, and the upward component on the next
            // line ranges from 0.08 to 0.18, so the dust stays low and spreads outward.
            double speed = (0.22 + rng.method_43058() * 0.22) * scale;
            world.method_65096(class_2398.field_11203, x, groundY + 0.05, z, 0,
                Math.cos(theta), 0.08 + rng.method_43058() * 0.10, Math.sin(theta), speed);
        }
    }

    /**
     * Walks the block column down from floor(y) to floor(y) - depth inclusive, never below the
     * world's method_31607 value, and returns a height for the first block whose shape is not
     * empty, or NaN if there is none.
     */
    private static double groundTopBelow(class_3218 world, double x, double y, double z, int depth) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int bottom = Math.max(world.method_31607(), (int) Math.floor(y) - depth);
        // One mutable position is reused for every step of the scan, so no new position object is
        // allocated per block.
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int blockY = (int) Math.floor(y); blockY >= bottom; blockY--) {
            pos.method_10103(blockX, blockY, blockZ);
            class_265 shape = world.method_8320(pos).method_26220(world, pos);
            if (!shape.method_1110()) {
                // The result is blockY plus the shape's method_1105 value along field_11052, not
                // just the block's integer Y.
                return blockY + shape.method_1105(class_2350.class_2351.field_11052);
            }
        }
        return Double.NaN;
    }

    /** Detonation of an ammo rack. Bigger and longer-lasting than a projectile impact. */
    public static void ammoDetonation(class_3218 world, double x, double y, double z) {
        class_5819 rng = world.field_9229;
        world.method_65096(FIREBALL_FLASH,
            x, y + 0.8, z, 3, 0.8, 0.8, 0.8, 0.0);
        world.method_65096(class_2398.field_11221,
            x, y + 0.8, z, 3, 1.2, 1.0, 1.2, 0.0);
        world.method_65096(class_2398.field_49140,
            x, y + 0.3, z, 1, 0.0, 0.0, 0.0, 0.0);

        // Each of the 48 particles uses a count of 0 with its own jittered direction: horizontal
        // parts within ±1.2 and an upward part from 0.8 to 2.2, so the debris fans mostly upward.
        for (int i = 0; i < 48; i++) {
            world.method_65096(class_2398.field_11239,
                x + jitter(rng, 0.8), y + 0.6 + jitter(rng, 0.5), z + jitter(rng, 0.8),
                0, jitter(rng, 1.2), 0.8 + rng.method_43058() * 1.4, jitter(rng, 1.2), 0.5);
        }

        world.method_65096(class_2398.field_11240,
            x, y + 0.8, z, 50, 1.0, 0.8, 1.0, 0.18);

        // A second, narrower set of 16 particles with horizontal parts within ±0.3 forms a tighter
        // rising core.
        for (int i = 0; i < 16; i++) {
            world.method_65096(class_2398.field_11240,
                x + jitter(rng, 0.5), y + 0.5, z + jitter(rng, 0.5),
                0, jitter(rng, 0.3), 0.6 + rng.method_43058() * 0.8, jitter(rng, 0.3), 0.35);
        }

        // The 12 puffs rise from y + 0.5 to y + 7.1 in steps of 0.6, and their horizontal spread t
        // widens from 0.25 at the bottom to 0.80 at the top, forming a column that flares out.
        for (int i = 0; i < 12; i++) {
            double t = 0.25 + i * 0.05;
            world.method_65096(class_2398.field_17430,
                x + jitter(rng, 0.4), y + 0.5 + i * 0.6, z + jitter(rng, 0.4),
                3, t, 0.2, t, 0.01);
        }

        world.method_65096(class_2398.field_11237,
            x, y + 1.2, z, 30, 1.3, 1.2, 1.3, 0.05);
    }

    /** Armor was penetrated — projectile punches through and continues. */
    public static void penetration(class_3218 world, class_243 hitPos, class_243 direction, class_5819 rng) {
        world.method_65096(class_2398.field_11236, hitPos.field_1352, hitPos.field_1351, hitPos.field_1350,
            1, 0.0, 0.0, 0.0, 0.0);
        // The direction is used as given, without normalizing; because the spread is an absolute
        // amount, a longer direction vector gives a narrower cone.
        cone(world, class_2398.field_11205, hitPos, direction, 14, 0.4, 0.9, rng);
        cone(world, class_2398.field_11237, hitPos, direction.method_1021(-1), 5, 0.5, 0.3, rng);
        world.method_65096(class_2398.field_11240, hitPos.field_1352, hitPos.field_1351, hitPos.field_1350,
            4, 0.15, 0.15, 0.15, 0.05);
    }

    /** Armor deflected the projectile — sparks thrown back against the incoming direction. */
    public static void ricochet(class_3218 world, class_243 hitPos, class_243 incoming, class_5819 rng) {
        // The spark cone points along the reversed incoming vector, back toward where the shot
        // came from.
        cone(world, class_2398.field_11205, hitPos, incoming.method_1021(-1), 18, 0.8, 0.8, rng);
        world.method_65096(class_2398.field_11203, hitPos.field_1352, hitPos.field_1351, hitPos.field_1350,
            3, 0.1, 0.1, 0.1, 0.02);
        world.method_65096(class_2398.field_11251, hitPos.field_1352, hitPos.field_1351, hitPos.field_1350,
            4, 0.1, 0.1, 0.1, 0.02);
    }

    /** Projectile hit terrain or expired. {@code explosive} → big boom; otherwise dust puff.
     * Overload without HE filler info. */
    public static void groundImpact(class_3218 world, class_243 hitPos, boolean explosive, class_5819 rng) {
        // A filler of 0.0 makes the explosive scale exactly 1.
        groundImpact(world, hitPos, explosive, rng, 0.0);
    }

    /** Explosion size scales with the HE filler mass in grams when {@code fillerG} > 0:
     *  small HE shells stay a puff, large bombs draw multi-layer fireballs
     *  + a dust column. Server-authoritative, broadcast to nearby players. */
    public static void groundImpact(class_3218 world, class_243 hitPos, boolean explosive, class_5819 rng,
                                    double fillerG) {
        if (explosive) {
            // The scale is the cube root of the filler in kilograms, clamped to 1..5: 500 g gives
            // 0.79 and is raised to 1, 8000 g gives 2, 27000 g gives 3, and any filler of 0 or
            // less gives 1.
            double s = fillerG > 0.0 ? Math.max(1.0, Math.min(5.0, Math.cbrt(fillerG / 1000.0))) : 1.0;
            // Large flash + secondary fireball for big ordnance.
            if (s >= 1.5) {
                world.method_65096(class_2398.field_11221,
                    hitPos.field_1352, hitPos.field_1351, hitPos.field_1350, 1, 0, 0, 0, 0);
                world.method_65096(FIREBALL_FLASH,
                    hitPos.field_1352, hitPos.field_1351 + 0.5, hitPos.field_1350, 1, 0, 0, 0, 0);
            } else {
                world.method_65096(class_2398.field_11236,
                    hitPos.field_1352, hitPos.field_1351, hitPos.field_1350, 1, 0, 0, 0, 0);
            }
            // From a scale of 3 up, four extra bursts sit about a quarter turn apart, each offset
            // by up to 0.5 rad, at radius 0.9 * s (2.7 blocks at s = 3) and raised by 0.5 to 0.5 +
            // 0.4 * s.
            if (s >= 3.0) {
                // Scattered secondary pops around the impact for heavy ordnance.
                for (int i = 0; i < 4; i++) {
                    double ang = (Math.PI / 2.0) * i + rng.method_43058() * 0.5;
                    double rr = s * 0.9;
                    world.method_65096(class_2398.field_11221,
                        hitPos.field_1352 + Math.cos(ang) * rr, hitPos.field_1351 + 0.5 + rng.method_43058() * s * 0.4,
                        hitPos.field_1350 + Math.sin(ang) * rr, 1, 0, 0, 0, 0);
                }
            }
            // The counts are truncated by the int cast: at s = 2 the five layers get 36, 16, 28,
            // 40 and 16 particles, and at s = 1.5 they get 27, 12, 21, 30 and 12.
            world.method_65096(class_2398.field_11240,
                hitPos.field_1352, hitPos.field_1351 + 0.2, hitPos.field_1350, (int) (18 * s), 0.4 * s, 0.4 * s, 0.4 * s, 0.1);
            world.method_65096(class_2398.field_11239,
                hitPos.field_1352, hitPos.field_1351 + 0.3, hitPos.field_1350, (int) (8 * s), 0.3 * s, 0.2 * s, 0.3 * s, 0.0);
            world.method_65096(class_2398.field_11204,
                hitPos.field_1352, hitPos.field_1351 + 0.2, hitPos.field_1350, (int) (14 * s), 1.0 * s, 0.1, 1.0 * s, 0.22);
            world.method_65096(class_2398.field_11237,
                hitPos.field_1352, hitPos.field_1351 + 0.4, hitPos.field_1350, (int) (20 * s), 0.7 * s, 0.6 * s, 0.7 * s, 0.04);
            world.method_65096(class_2398.field_17430,
                hitPos.field_1352, hitPos.field_1351 + 0.8, hitPos.field_1350, (int) (8 * s), 0.5 * s, 0.9 * s, 0.5 * s, 0.01);
        }
        // This puff is spawned whether or not the hit is explosive, so it is the only effect a
        // non-explosive impact gets.
        world.method_65096(class_2398.field_11203,
            hitPos.field_1352, hitPos.field_1351 + 0.1, hitPos.field_1350, 8, 0.6, 0.2, 0.6, 0.05);
    }

    /** Effects for a destroyed vehicle: an explosion, smoke and a short rising column. */
    public static void destruction(class_3218 world, double x, double y, double z) {
        class_5819 rng = world.field_9229;
        world.method_65096(class_2398.field_11221, x, y + 0.5, z, 1, 0, 0, 0, 0);
        world.method_65096(class_2398.field_11240, x, y + 0.6, z, 16, 0.7, 0.5, 0.7, 0.08);
        // Stacked puffs rising above the wreck.
        for (int i = 0; i < 3; i++) {
            // Three puffs sit 0.6 apart above y + 0.6, each shifted horizontally by up to ±0.3.
            world.method_65096(class_2398.field_17430,
                x + jitter(rng, 0.3), y + 0.6 + i * 0.6, z + jitter(rng, 0.3),
                2, 0.3, 0.15, 0.3, 0.01);
        }
    }

    /**
     * Each particle's direction is the given direction plus independent jitter of ±spread on each
     * axis, not renormalized, and it is passed with a count of 0 where other calls put their
     * spread, with speed as the last argument.
     */
    private static void cone(class_3218 world, class_2394 type,
                             class_243 origin, class_243 direction, int count, double spread, double speed, class_5819 rng) {
        for (int i = 0; i < count; i++) {
            double dx = direction.field_1352 + jitter(rng, spread);
            double dy = direction.field_1351 + jitter(rng, spread);
            double dz = direction.field_1350 + jitter(rng, spread);
            world.method_65096(type, origin.field_1352, origin.field_1351, origin.field_1350, 0, dx, dy, dz, speed);
        }
    }

    private static double jitter(class_5819 rng, double amount) {
        // Maps the random value v from method_43058 to (2v - 1) * amount, so values of v in [0, 1)
        // give a result in [-amount, amount).
        return (rng.method_43058() * 2.0 - 1.0) * amount;
    }
}
