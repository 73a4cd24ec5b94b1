/*
 * Tracks thrown smoke grenades and the smoke clouds they leave, and drives their effects each
 * server tick. launch snaps the target to the ground and queues a Grenade. tick moves every
 * grenade along an arc until its fuse runs out, then turns it into a Cloud at the landing point;
 * it also updates every cloud, emitting on a staggered interval, and drops each cloud at its
 * expiry tick. add skips the flight and starts a cloud at once. Both lists are static and shared,
 * so every public method is synchronized on the class, and the private helpers run only inside
 * those calls.
 */
package com.braberex.wtmc.combat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

public final class SmokeScreenManager {
    /**
     * startTick is the method_75260 tick at launch. fuseTicks is both the flight time and the
     * delay before the cloud starts. phase shifts which ticks get the second trail emission.
     */
    private record Grenade(
        class_3218 world,
        class_243 start,
        class_243 land,
        long startTick,
        int fuseTicks,
        int cloudDurationTicks,
        double arcHeight,
        int phase) {}

    /**
     * expiryTick is startTick plus the duration, which is at least 1. The drift values are world
     * units per tick, added to origin's x and z in proportion to the cloud's age.
     */
    private record Cloud(
        class_3218 world,
        class_243 origin,
        long startTick,
        long expiryTick,
        int phase,
        double driftXPerTick,
        double driftZPerTick) {}

    private static final List<Grenade> GRENADES = new ArrayList<>();
    private static final List<Cloud> CLOUDS = new ArrayList<>();
    /**
     * A cloud emits only on ticks where now plus its phase is a multiple of this, so each cloud
     * emits once every 4 ticks, and phases 0 to 3 spread clouds over different ticks.
     */
    private static final int EMIT_INTERVAL_TICKS = 4;
    private static final class_2390 WHITE_WALL_DUST = new class_2390(0xFFFFFF, 4.0F);

    private SmokeScreenManager() {}

    /**
     * Starts a cloud at once on the ground under pos, with no grenade flight; a duration below 1
     * is raised to 1 tick.
     */
    public static synchronized void add(class_3218 world, class_243 pos, int durationTicks) {
        activateCloud(world, snapToGround(world, pos), durationTicks);
    }

    public static synchronized void launch(class_3218 world, class_243 start,
                                           class_243 approximateLand,
                                           int cloudDurationTicks,
                                           int fuseTicks) {
        class_243 land = snapToGround(world, approximateLand);
        double horizontal = Math.hypot(land.field_1352 - start.field_1352,
            land.field_1350 - start.field_1350);
        // Arc height grows with throw distance but never drops below 1.6: a 20-block throw gives
        // 4.0, and a 5-block throw gives 1.0, which is raised to 1.6.
        double arcHeight = Math.max(1.6, horizontal * 0.20);
        // The phase counts both grenades and clouds already tracked, so with three entries the new
        // one gets phase 3, and a fifth wraps to 0.
        int phase = (GRENADES.size() + CLOUDS.size()) % EMIT_INTERVAL_TICKS;
        // The fuse is at least 4 ticks, which keeps the progress division in tickGrenades off
        // zero; the cloud duration is at least 1.
        GRENADES.add(new Grenade(world, start, land, world.method_75260(),
            Math.max(4, fuseTicks),
            Math.max(1, cloudDurationTicks),
            arcHeight,
            phase));
    }

    public static synchronized void clear() {
        GRENADES.clear();
        CLOUDS.clear();
    }

    /**
     * Grenades run before clouds, so a cloud created by a fuse that ends this tick is updated in
     * the same call and emits if its phase matches.
     */
    public static synchronized void tick(MinecraftServer server) {
        tickGrenades();
        tickClouds();
    }

    private static void tickGrenades() {
        // Removal goes through the iterator so the list can shrink while it is being walked.
        Iterator<Grenade> it = GRENADES.iterator();
        while (it.hasNext()) {
            Grenade g = it.next();
            long age = g.world().method_75260() - g.startTick();
            // Once the fuse has elapsed, the grenade becomes a cloud at its snapped landing point,
            // and no trail is emitted that tick.
            if (age >= g.fuseTicks()) {
                activateCloud(g.world(), g.land(), g.cloudDurationTicks());
                it.remove();
                continue;
            }
            // Progress runs from 0 toward 1 over the fuse: with a 20-tick fuse, age 5 gives 0.25.
            double progress = age / (double) g.fuseTicks();
            double[] pos = CombatEffectMath.grenadePosition(
                xyz(g.start()), xyz(g.land()), progress, g.arcHeight());
            g.world().method_65096(class_2398.field_11251,
                pos[0], pos[1], pos[2], 2, 0.025, 0.025, 0.025, 0.006);
            if ((age + g.phase()) % 2L == 0L) {
                g.world().method_65096(class_2398.field_11240,
                    pos[0], pos[1], pos[2], 1, 0.015, 0.015, 0.015, 0.003);
            }
        }
    }

    private static void tickClouds() {
        Iterator<Cloud> it = CLOUDS.iterator();
        while (it.hasNext()) {
            Cloud c = it.next();
            long now = c.world().method_75260();
            // Expiry is checked before the emit gate, so a cloud is dropped on its expiry tick
            // even when it would not emit then.
            if (now >= c.expiryTick()) {
                it.remove();
                continue;
            }
            if ((now + c.phase()) % EMIT_INTERVAL_TICKS != 0L) continue;
            // Age is clamped at zero and duration at one before the density and radius lookups, so
            // a tick earlier than startTick reads as age 0.
            int age = (int) Math.max(0L, now - c.startTick());
            int duration = (int) Math.max(1L, c.expiryTick() - c.startTick());
            double density = CombatEffectMath.smokeDensity(age, duration);
            double radius = CombatEffectMath.smokeRadius(age);
            // Drift adds up with age: at 0.0023 units per tick, a cloud 400 ticks old sits 0.92
            // units from its origin.
            double x = c.origin().field_1352 + c.driftXPerTick() * age;
            double z = c.origin().field_1350 + c.driftZPerTick() * age;
            double y = c.origin().field_1351 + 0.35;
            // These counts scale with density and have floors: density 0 gives 5, 2 and 2, while
            // density 1 gives 13, 6 and 5.
            int dustCount = Math.max(2, (int) Math.round(5 + 8 * density));
            int cloudCount = Math.max(1, (int) Math.round(2 + 4 * density));
            int whiteCount = Math.max(1, (int) Math.round(2 + 3 * density));
            c.world().method_65096(WHITE_WALL_DUST,
                x, y + 0.35 + radius * 0.18, z,
                dustCount, radius * 0.78, 0.55 + radius * 0.26, radius * 0.78, 0.0);
            c.world().method_65096(class_2398.field_11204,
                x, y, z,
                cloudCount, radius, 0.35 + radius * 0.16, radius, 0.008);
            c.world().method_65096(class_2398.field_46911,
                x, y + 0.25, z,
                whiteCount, radius * 0.58, 0.30 + radius * 0.12, radius * 0.58, 0.004);
            // This low emission runs only during the first 90 ticks of age. A multiple of 8 is
            // also a multiple of 4, so it fires on every second emitting tick.
            if (age < 90 && (now + c.phase()) % 8L == 0L) {
                c.world().method_65096(class_2398.field_11203,
                    x, c.origin().field_1351 + 0.08, z,
                    3, radius * 0.85, 0.08, radius * 0.85, 0.025);
            }
        }
    }

    /**
     * Registers a cloud that starts at the current tick, then makes a one-time burst and a
     * method_43128 call at its origin.
     */
    private static void activateCloud(class_3218 world, class_243 origin, int durationTicks) {
        long startTick = world.method_75260();
        // Drift direction changes every 1200 ticks, spread around the circle by the golden ratio.
        long windEpoch = Math.floorDiv(startTick, 1200L);
        double windUnit = windEpoch * 0.6180339887498949;
        // Example: epoch 1 gives a fraction of 0.618, so the angle is about 3.88 radians; epoch 0
        // gives angle 0, which drifts along +x.
        double angle = (windUnit - Math.floor(windUnit)) * Math.PI * 2.0;
        double driftSpeed = 0.0023;
        // Unlike launch, this phase counts only clouds.
        int phase = CLOUDS.size() % EMIT_INTERVAL_TICKS;
        CLOUDS.add(new Cloud(world, origin, startTick,
            startTick + Math.max(1, durationTicks),
            phase,
            Math.cos(angle) * driftSpeed,
            Math.sin(angle) * driftSpeed));
        world.method_65096(WHITE_WALL_DUST,
            origin.field_1352, origin.field_1351 + 0.60, origin.field_1350,
            30, 0.85, 0.55, 0.85, 0.0);
        world.method_65096(class_2398.field_11204,
            origin.field_1352, origin.field_1351 + 0.25, origin.field_1350,
            36, 0.75, 0.35, 0.75, 0.09);
        world.method_65096(class_2398.field_46911,
            origin.field_1352, origin.field_1351 + 0.35, origin.field_1350,
            16, 0.55, 0.45, 0.55, 0.012);
        world.method_65096(class_2398.field_11203,
            origin.field_1352, origin.field_1351 + 0.06, origin.field_1350,
            14, 0.90, 0.10, 0.90, 0.06);
        world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            class_3417.field_15102, class_3419.field_15248, 0.35f, 0.65f);
    }

    /**
     * Scans one block column from 4 above the point down to 14 below it, never below method_31607.
     * For y = 64.7 that covers levels 68 down to 50. The point is placed on the first level whose
     * shape fails method_1110, keeping x and z. If no level in range qualifies, the input comes
     * back unchanged.
     */
    private static class_243 snapToGround(class_3218 world, class_243 approximate) {
        int blockX = (int) Math.floor(approximate.field_1352);
        int blockZ = (int) Math.floor(approximate.field_1350);
        int startY = (int) Math.floor(approximate.field_1351) + 4;
        int endY = Math.max(world.method_31607(), (int) Math.floor(approximate.field_1351) - 14);
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int y = startY; y >= endY; y--) {
            pos.method_10103(blockX, y, blockZ);
            class_265 shape = world.method_8320(pos).method_26220(world, pos);
            if (!shape.method_1110()) {
                // The height is the block's y plus method_1105 of the shape, plus 0.03 to sit just
                // above it.
                return new class_243(approximate.field_1352,
                    y + shape.method_1105(class_2350.class_2351.field_11052) + 0.03,
                    approximate.field_1350);
            }
        }
        return approximate;
    }

    /**
     * Converts a position to the x, y, z array form taken by CombatEffectMath.grenadePosition.
     */
    private static double[] xyz(class_243 p) {
        return new double[] { p.field_1352, p.field_1351, p.field_1350 };
    }
}
