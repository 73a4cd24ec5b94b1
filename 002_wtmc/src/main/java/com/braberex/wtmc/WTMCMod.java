/*
 * Sets up the mod once at startup, then lets the pack set be rebuilt while the server runs.
 * onInitialize registers game content, sounds, edit-session cleanup and networking. It hooks
 * end-of-tick handlers for weapon firing, battle sessions and smoke screens, and blocks damage to
 * mounted riders. It then extracts bundled defaults, scans the packs folder and installs the
 * result as the static part registry. reloadPacks repeats the scan and swaps in a new registry,
 * and partRegistry() hands out whichever registry is current.
 */
package com.braberex.wtmc;

import com.braberex.wtmc.battle.BattleSession;
import com.braberex.wtmc.block.WTMCBlocks;
import com.braberex.wtmc.combat.SmokeScreenManager;
import com.braberex.wtmc.command.WTMCCommands;
import com.braberex.wtmc.core.BundledContent;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.edit.EditSessionManager;
import com.braberex.wtmc.item.WTMCComponents;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.networking.WTMCNetworking;
import com.braberex.wtmc.part.PackManager;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.RamBlocksConfig;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.WTMCEntities;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common initializer for WTMC.
 *
 * Registers content, networking and server hooks, extracts bundled default
 * content on first start, and loads the part packs from the packs folder.
 */
public class WTMCMod implements ModInitializer {
    public static final String MOD_ID = "wtmc";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Starts as an empty registry, so partRegistry() returns a usable non-null object even before
     * onInitialize runs. Init and reload only ever replace the whole reference and never mutate it
     * in place.
     */
    private static PartRegistry partRegistry = new PartRegistry(List.of());

    @Override
    public void onInitialize() {
        LOGGER.info("[wtmc] common init (Phase 1 Task C1)");

        WTMCEntities.register();
        LOGGER.info("[wtmc] Entity types registered.");

        WTMCComponents.register();
        WTMCBlocks.register();
        WTMCItems.register();
        LOGGER.info("[wtmc] Data components, blocks, and items registered.");

        // The sound fields stay null until this runs, so WTMCSounds.get called earlier would
        // return null rather than a sound.
        WTMCSounds.register();
        LOGGER.info("[wtmc] Sound events registered.");

        EditSessionManager.registerCleanupHooks();
        LOGGER.info("[wtmc] Edit session cleanup hooks registered.");

        WTMCNetworking.registerCommon();
        WTMCNetworking.registerServerReceivers();
        LOGGER.info("[wtmc] Networking registered.");

        // Server-tick hook that drives weapon firing.
        ServerTickEvents.END_SERVER_TICK.register(WTMCNetworking::tickFiring);
        // Clear the player's firing state on disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                WTMCNetworking.clearFiringState(handler.field_14140.method_5667()));
        // Firing state is kept per player id and must be dropped on disconnect. Otherwise the tick
        // hook above would keep acting for a player who is gone.
        LOGGER.info("[wtmc] Combat fire-tick hook registered (Phase 4 Task G2).");

        // Battle session tick.
        ServerTickEvents.END_SERVER_TICK.register(BattleSession::tick);
        // Smoke-screen tick + shutdown cleanup.
        ServerTickEvents.END_SERVER_TICK.register(SmokeScreenManager::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> SmokeScreenManager.clear());
        // Riders mounted on a vehicle seat are immune to damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // The returned boolean allows the damage when true. Damage is refused only when the
            // entity rides a SeatEntity whose parent vehicle is non-null.
            var vehicle = entity.method_5854();
            // For example, a zombie with no vehicle gets true and is damaged. A player on a seat
            // still attached to a vehicle gets false and is not damaged. A player on an orphaned
            // seat with a null parent gets true and is damaged.
            return !(vehicle instanceof SeatEntity seat) || seat.getParentVehicle() == null;
        });
        LOGGER.info("[wtmc] Mounted-rider invulnerability hook registered.");
        LOGGER.info("[wtmc] Battle session tick hook registered (Phase 7 Task I1).");

        // The folder is resolved once here and reused for the manager and for both log messages.
        Path packsDir = WTMCPaths.packsDir();
        WTMCPaths.blueprintsDir();

        // Write bundled default pack/blueprint resources out as files if missing.
        BundledContent.extractIfMissing();

        // Extraction runs first, so on a fresh install the bundled default pack is already on disk
        // when the scan starts.
        PackManager manager = new PackManager(packsDir);
        try {
            manager.loadAll();
        } catch (IOException e) {
            LOGGER.error("[wtmc] failed to scan {}: {}", packsDir, e.getMessage(), e);
            // Keep going rather than crashing the server.
        }
        // This runs even after a failed scan, so the registry holds whatever packs the manager
        // collected, possibly none, and startup continues.
        partRegistry = new PartRegistry(manager.packs());

        // Totals parts across all packs; for example, packs with 3 and 5 parts give 8.
        int partCount = 0;
        for (PartPack pack : manager.packs()) {
            partCount += pack.parts().size();
        }
        LOGGER.info("[wtmc] Loaded {} pack(s), {} part(s) total, {} validation issue(s).",
                manager.packs().size(), partCount, manager.issues().size());
        for (ValidationIssue issue : manager.issues()) {
            LOGGER.info("[wtmc]   {}", issue);
        }
        // An empty pack list is not an error; the server still starts, and the log points to where
        // packs belong.
        if (manager.packs().isEmpty()) {
            LOGGER.info(
                    "[wtmc] No packs found in {}. Copy a pack folder there to use WTMC "
                            + "(e.g. wtmc/spec/samples/wtmc_test from the mod's source tree, "
                            + "for local testing) -- see the Phase 1 Task C1 completion notes "
                            + "for the exact steps.",
                    packsDir
            );
        }

        // Commands are registered after the registry is installed, so they can reach the loaded
        // parts.
        WTMCCommands.register();
        LOGGER.info("[wtmc] Commands registered.");
    }

    /**
     * Re-scan the packs folder at runtime. Replaces the live
     * {@link PartRegistry} with a single reference assignment. Returns a
     * human-readable summary.
     */
    public static synchronized String reloadPacks() {
        // synchronized keeps two reloads from interleaving their scans and registry swaps.
        PackManager manager = new PackManager(WTMCPaths.packsDir());
        try {
            manager.loadAll();
        } catch (IOException e) {
            LOGGER.error("[wtmc] pack reload failed: {}", e.getMessage(), e);
            // Unlike startup, a failed reload returns before the assignment, so the previous
            // registry stays live.
            return "reload failed: " + e.getMessage();
        }
        // The new registry is installed before the config is invalidated, so any rebuild sees the
        // new parts.
        partRegistry = new PartRegistry(manager.packs());
        // Drop the cached RAM-block config so it is rebuilt against the new registry.
        RamBlocksConfig.invalidate();
        int partCount = 0;
        for (PartPack pack : manager.packs()) {
            partCount += pack.parts().size();
        }
        LOGGER.info("[wtmc] Packs reloaded: {} pack(s), {} part(s), {} issue(s).",
                manager.packs().size(), partCount, manager.issues().size());
        for (ValidationIssue issue : manager.issues()) {
            LOGGER.info("[wtmc]   {}", issue);
        }
        // Produces a summary such as "2 pack(s), 8 part(s), 1 issue(s)" followed by a fixed note.
        return manager.packs().size() + " pack(s), " + partCount + " part(s), "
                + manager.issues().size() + " issue(s) (詳細は /wtmc issues)";
    }

    /** The live part registry. */
    public static PartRegistry partRegistry() {
        // Callers holding an earlier reference keep the old registry after a reload; call this
        // again for the current one.
        return partRegistry;
    }
}
