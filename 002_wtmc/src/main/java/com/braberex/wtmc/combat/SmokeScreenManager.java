package com.braberex.wtmc.combat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side registry + renderer for deployed smoke screens. Each cloud sits
 * at a fixed position until its expiry tick and is drawn as server particles
 * (cloud burst + drifting smoke). This class owns only the non-damaging
 * visual.
 */
public final class SmokeScreenManager {

    /**
     * The world is kept per cloud so that expiry and puffs use that cloud's own world time.
     */
    private record Cloud(class_3218 world, class_243 pos, long expiryTick, int phase) {}

    /**
     * Shared by add, clear and tick, which are all synchronized on the class.
     */
    private static final List<Cloud> CLOUDS = new ArrayList<>();

    /** Emit a puff every N server ticks. Per-cloud phase
     *  ({@link Cloud#phase}) staggers which tick each puffs on. */
    private static final int EMIT_INTERVAL_TICKS = 3;

    private SmokeScreenManager() {}

    /** Register a settled smoke cloud at {@code pos} for {@code durationTicks}. */
    public static synchronized void add(class_3218 world, class_243 pos, int durationTicks) {
        // Phase cycles 0, 1, 2 in insertion order, so the clouds of one salvo spread across ticks.
        // Expiry is the world time at insertion plus durationTicks.
        CLOUDS.add(new Cloud(world, pos, world.method_75260() + durationTicks,
            CLOUDS.size() % EMIT_INTERVAL_TICKS));
    }

    /** Drop every cloud. */
    public static synchronized void clear() {
        CLOUDS.clear();
    }

    /** Per-server-tick: emit each active cloud's puff and prune expired ones.
     *  A cloud puffs only on its own phase tick so several simultaneous screens
     *  are rate-limited rather than all burst on the same tick. */
    public static synchronized void tick(MinecraftServer server) {
        if (CLOUDS.isEmpty()) return;
        Iterator<Cloud> it = CLOUDS.iterator();
        while (it.hasNext()) {
            Cloud c = it.next();
            long now = c.world().method_75260();
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            if (now >= c.expiryTick()) { it.remove(); continue; }
            // Worked example: a phase-1 cloud puffs when now % 3 == 2.
            if ((now + c.phase()) % EMIT_INTERVAL_TICKS != 0) continue;
            class_243 p = c.pos();
            // Dense puffy cloud + slow drifting smoke.
            c.world().method_65096(class_2398.field_17430,
                p.field_1352, p.field_1351 + 0.6, p.field_1350, 5, 1.8, 1.0, 1.8, 0.004);
            c.world().method_65096(class_2398.field_11204,
                p.field_1352, p.field_1351 + 0.4, p.field_1350, 2, 1.5, 0.6, 1.5, 0.006);
        }
    }
}
