package com.braberex.wtmc.combat;

import java.util.Locale;

import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5819;
import net.minecraft.class_9381;

/**
 * Server-side particle effects for the damage model. Each method emits vanilla particle
 * types through the server world's particle spawner so they replicate to all clients, and
 * keeps per-shell-type muzzle effects independent.
 */
public final class CombatEffects {

    private CombatEffects() {}

    // Tinted flash particles.
    private static final class_9381 MUZZLE_FLASH = class_9381.method_58256(class_2398.field_17909, 0xFFFFCC66);
    private static final class_9381 FIREBALL_FLASH = class_9381.method_58256(class_2398.field_17909, 0xFFFF8833);

    /**
     * Muzzle blast. {@code type} is the canonical shell key ("cannon", "autocannon", "mg",
     * "rocket", ...); unknown types emit nothing. {@code pos} is the exit point
     * and {@code dir} the unit travel direction — flash and smoke expand forward of it.
     */
    public static void muzzleBlast(class_3218 world, class_243 pos, class_243 dir, String type) {
        class_5819 r = world.field_9229;
        // Lower-casing with Locale.ROOT makes "Cannon" match "cannon" under any default locale. A
        // null type becomes "" and takes the default branch.
        switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "cannon" -> {
                // Flash + explosion puff at the mouth, then dense forward cones.
                world.method_65096(MUZZLE_FLASH, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0, 0, 0, 0);
                world.method_65096(class_2398.field_11236, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0, 0, 0, 0);
                cone(world, class_2398.field_11204, pos, dir, 10, 0.35, 0.9, r);
                cone(world, class_2398.field_11237, pos, dir, 8, 0.5, 0.35, r);
                cone(world, class_2398.field_11240, pos, dir, 6, 0.25, 0.7, r);
                world.method_65096(class_2398.field_11203, pos.field_1352, pos.field_1351 - 0.3, pos.field_1350, 6, 0.9, 0.1, 0.9, 0.02);
            }
            case "autocannon" -> {
                world.method_65096(MUZZLE_FLASH, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0, 0, 0, 0);
                cone(world, class_2398.field_11204, pos, dir, 4, 0.3, 0.6, r);
                cone(world, class_2398.field_11240, pos, dir, 3, 0.2, 0.5, r);
            }
            case "mg" -> {
                cone(world, class_2398.field_11240, pos, dir, 2, 0.15, 0.5, r);
                world.method_65096(class_2398.field_11251, pos.field_1352, pos.field_1351, pos.field_1350, 2, 0.05, 0.05, 0.05, 0.01);
            }
            case "rocket", "missile" -> {
                // Heavy rearward exhaust column.
                class_243 back = dir.method_1021(-1);
                cone(world, class_2398.field_11237, pos, back, 10, 0.6, 0.5, r);
                cone(world, class_2398.field_11204, pos, back, 6, 0.5, 0.4, r);
                cone(world, class_2398.field_11240, pos, dir, 4, 0.2, 0.8, r);
            }
            default -> {
            }
        }
    }

    /**
     * Fireball for ammo detonation: flashes and emitter bursts at the core, an upward
     * spray, a dense centre burst and a rising column. Particle-only — world damage is
     * applied separately.
     */
    public static void ammoDetonation(class_3218 world, double x, double y, double z) {
        class_5819 r = world.field_9229;
        // Core bursts.
        world.method_65096(FIREBALL_FLASH, x, y + 0.8, z, 3, 0.8, 0.8, 0.8, 0);
        world.method_65096(
                class_2398.field_11221, x, y + 0.8, z, 3, 1.2, 1.0, 1.2, 0);
        world.method_65096(class_2398.field_49140, x, y + 0.3, z, 1, 0, 0, 0, 0);
        // Upward-launched spray.
        for (int i = 0; i < 48; i++) {
            world.method_65096(
                    class_2398.field_11239,
                    x + jitter(r, 0.8),
                    y + 0.6 + jitter(r, 0.5),
                    z + jitter(r, 0.8),
                    0,
                    jitter(r, 1.2),
                    0.8 + r.method_43058() * 1.4,
                    jitter(r, 1.2),
                    0.5);
        }
        // Centre burst.
        world.method_65096(class_2398.field_11240, x, y + 0.8, z, 50, 1.0, 0.8, 1.0, 0.18);
        for (int i = 0; i < 16; i++) {
            world.method_65096(
                    class_2398.field_11240,
                    x + jitter(r, 0.5), y + 0.5, z + jitter(r, 0.5),
                    0, jitter(r, 0.3), 0.6 + r.method_43058() * 0.8, jitter(r, 0.3), 0.35);
        }
        // Rising column, widening with height.
        for (int i = 0; i < 12; i++) {
            // Spread grows from 0.25 at the bottom to 0.80 at i = 11, while height steps 0.6 per
            // layer, ending at y + 7.1.
            double spread = 0.25 + i * 0.05;
            world.method_65096(
                    class_2398.field_17430,
                    x + jitter(r, 0.4), y + 0.5 + i * 0.6, z + jitter(r, 0.4),
                    3, spread, 0.2, spread, 0.01);
        }
        // Wide outer cloud.
        world.method_65096(class_2398.field_11237, x, y + 1.2, z, 30, 1.3, 1.2, 1.3, 0.05);
    }

    /** Visible round burst on penetration: a flash, a forward spray and a little backwash. */
    public static void penetration(class_3218 world, class_243 pos, class_243 dir, class_5819 r) {
        world.method_65096(class_2398.field_11236, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0, 0, 0, 0);
        cone(world, class_2398.field_11205, pos, dir, 14, 0.4, 0.9, r);
        // The backwash cone uses the negated direction, so it sprays against the round's travel.
        cone(world, class_2398.field_11237, pos, dir.method_1021(-1), 5, 0.5, 0.3, r);
        world.method_65096(class_2398.field_11240, pos.field_1352, pos.field_1351, pos.field_1350, 4, 0.15, 0.15, 0.15, 0.05);
    }

    /** Deflection spark shower for a ricochet. */
    public static void ricochet(class_3218 world, class_243 pos, class_243 dir, class_5819 r) {
        // Sparks go opposite to dir, back along the incoming path.
        cone(world, class_2398.field_11205, pos, dir.method_1021(-1), 18, 0.8, 0.8, r);
        world.method_65096(class_2398.field_11203, pos.field_1352, pos.field_1351, pos.field_1350, 3, 0.1, 0.1, 0.1, 0.02);
        world.method_65096(class_2398.field_11251, pos.field_1352, pos.field_1351, pos.field_1350, 4, 0.1, 0.1, 0.1, 0.02);
    }

    /** Impact puff at a terrain/water hit point, with no filler scaling. */
    public static void groundImpact(class_3218 world, class_243 pos, boolean explosive, class_5819 r) {
        // fillerG 0.0 takes the scale-1.0 fallback in the full overload.
        groundImpact(world, pos, explosive, r, 0.0);
    }

    /**
     * Ground/water impact burst, scaled by the detonating payload. {@code fillerG} is the
     * shell's filler mass in grams; it drives a cbrt-scaled burst size for explosive rounds.
     * Non-explosive rounds only kick up the plain dust puff.
     */
    public static void groundImpact(class_3218 world, class_243 pos, boolean explosive, class_5819 r, double fillerG) {
        if (explosive) {
            // Scale factor from filler mass: cbrt(g / 1000), clamped to [1.0, 5.0] (g ≤ 0
            // falls back to 1.0).
            double scale = fillerG > 0.0
                    ? Math.max(1.0, Math.min(5.0, Math.cbrt(fillerG / 1000.0)))
                    : 1.0;
            // Larger charges get an emitter burst plus a flash.
            if (scale >= 1.5) {
                world.method_65096(class_2398.field_11221, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0, 0, 0, 0);
                world.method_65096(MUZZLE_FLASH, pos.field_1352, pos.field_1351 + 0.5, pos.field_1350, 1, 0, 0, 0, 0);
            } else {
                // Small charge: a single explosion puff.
                world.method_65096(class_2398.field_11236, pos.field_1352, pos.field_1351, pos.field_1350, 1, 0, 0, 0, 0);
            }
            // At high scale, scatter a few extra emitters around the epicentre; kept sparse.
            if (scale >= 3.0) {
                for (int i = 0; i < 4; i++) {
                    double ang = (Math.PI / 2.0) * i + r.method_43058() * 0.5;
                    double rr = scale * 0.9;
                    world.method_65096(
                            class_2398.field_11221,
                            pos.field_1352 + Math.cos(ang) * rr,
                            pos.field_1351 + 0.5 + r.method_43058() * scale * 0.4,
                            pos.field_1350 + Math.sin(ang) * rr,
                            1, 0, 0, 0, 0);
                }
            }
            // Blast layers, count and spread scaled by scale.
            world.method_65096(class_2398.field_11240, pos.field_1352, pos.field_1351 + 0.2, pos.field_1350,
                    (int) (18 * scale), 0.4 * scale, 0.4 * scale, 0.4 * scale, 0.1);
            // Counts truncate toward zero. At scale 1.5 this layer emits 12 particles and the 18×
            // layer above emits 27.
            world.method_65096(class_2398.field_11239, pos.field_1352, pos.field_1351 + 0.3, pos.field_1350,
                    (int) (8 * scale), 0.3 * scale, 0.2 * scale, 0.3 * scale, 0.0);
            world.method_65096(class_2398.field_11204, pos.field_1352, pos.field_1351 + 0.2, pos.field_1350,
                    (int) (14 * scale), 1.0 * scale, 0.1, 1.0 * scale, 0.22);
            world.method_65096(class_2398.field_11237, pos.field_1352, pos.field_1351 + 0.4, pos.field_1350,
                    (int) (20 * scale), 0.7 * scale, 0.6 * scale, 0.7 * scale, 0.04);
            world.method_65096(class_2398.field_17430, pos.field_1352, pos.field_1351 + 0.8, pos.field_1350,
                    (int) (8 * scale), 0.5 * scale, 0.9 * scale, 0.5 * scale, 0.01);
        }
        // Plain ground dust, for every round type.
        world.method_65096(class_2398.field_11203, pos.field_1352, pos.field_1351 + 0.1, pos.field_1350, 8, 0.6, 0.2, 0.6, 0.05);
    }

    /** Cheap destruction pop for a terrain block disintegration. */
    public static void destruction(class_3218 world, double x, double y, double z) {
        class_5819 r = world.field_9229;
        world.method_65096(class_2398.field_11221, x, y + 0.5, z, 1, 0, 0, 0, 0);
        world.method_65096(class_2398.field_11240, x, y + 0.6, z, 16, 0.7, 0.5, 0.7, 0.08);
        for (int i = 0; i < 3; i++) {
            world.method_65096(
                    class_2398.field_17430,
                    x + jitter(r, 0.3), y + 0.6 + i * 0.6, z + jitter(r, 0.3),
                    2, 0.3, 0.15, 0.3, 0.01);
        }
    }

    /** Forward-biased spray along {@code dir}. */
    private static void cone(
            class_3218 world,
            class_2394 particle,
            class_243 pos,
            class_243 dir,
            int count,
            double spread,
            double speed,
            class_5819 r) {
        // Each particle is emitted singly with count 0, with the jittered direction in the offset
        // slots and speed as the last argument.
        for (int i = 0; i < count; i++) {
            // Jitter is added to dir as given, so spread is measured against dir's length. With a
            // unit dir and spread 0.5, each axis tilts by up to ±0.5.
            double vx = dir.field_1352 + jitter(r, spread);
            double vy = dir.field_1351 + jitter(r, spread);
            double vz = dir.field_1350 + jitter(r, spread);
            world.method_65096(
                    particle, pos.field_1352, pos.field_1351, pos.field_1350, 0, vx, vy, vz, speed);
        }
    }

    private static double jitter(class_5819 r, double half) {
        // A draw d maps to (2d − 1) × half, so d in [0, 1) spans [−half, half).
        return (r.method_43058() * 2.0 - 1.0) * half;
    }
}
