package com.braberex.wtmc.battle;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.command.WTMCCommands;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.core.WTMCPaths;
import com.braberex.wtmc.networking.BattleStatusPayload;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.WTMCEntities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_5904;
import net.minecraft.server.MinecraftServer;

/**
 * Glue between the pure {@link BattleSessionCore} and the actual Minecraft world.
 * Owns the single running session, scans the world for "vehicle destroyed"
 * conditions, and turns those into
 * {@link BattleSessionCore#recordKill}/{@link BattleSessionCore#startRespawnCountdown}
 * calls. Also handles respawn countdown action notifications (chat messages
 * at fixed thresholds).
 */
public final class BattleSession {

    private static BattleSession active;

    private final BattleSessionCore core = new BattleSessionCore();
    private final class_3218 world;

    /** Player UUID -> currently-spawned vehicle (so kill detection knows where to look). */
    private final Map<UUID, UUID> currentVehicleOf = new LinkedHashMap<>();

    /** Remaining respawn ticks at which the player gets a countdown chat line. */
    private static final int[] NOTIFY_THRESHOLDS_TICKS = {100, 60, 20};

    private BattleSession(class_3218 world) {
        this.world = world;
        // Seed tickets/SP/bleed from battle.json.
        BattleConfig bc = battleConfig();
        // Tickets, rates and SP are seeded from battle.json once, when the session is created.
        core.configureTickets(bc.startTickets);
        core.configureTicketRates(bc.ticketsPerKill, bc.ticketBleedPerInterval, bc.bleedIntervalTicks);
        core.configureSp(bc.startSp, bc.spPerKill, bc.spPerCapture);
    }

    public static BattleSession active() {
        return active;
    }

    public static BattleSession create(class_3218 world) {
        // Replaces any earlier session; only the newest one is reached by tick().
        active = new BattleSession(world);
        return active;
    }

    public BattleSessionCore core() {
        return core;
    }

    public class_3218 world() {
        return world;
    }

    /** Joins a player to a team chosen automatically by the core. */
    public BattleTeam joinAuto(UUID player) {
        return core.joinAuto(player);
    }

    /** Registers a spawn point at the given player's current position for the given team. */
    public void addSpawnHere(BattleTeam team, class_3222 player) {
        core.addSpawn(team, new SpawnPoint(
                player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454()));
    }

    /** Registers a capture point at the given player's current position. */
    public void addCaptureHere(String name, class_3222 player) {
        core.addCapturePoint(new CapturePoint(name, player.method_23317(), player.method_23318(), player.method_23321()));
    }

    /**
     * Spawns a vehicle for the player from the given blueprint at the given spawn
     * point, mounts them at slot 0, and bills the player SP based on the
     * blueprint's cost. Returns the spawned vehicle, or null on failure.
     *
     * <p>SP is billed only on a successful spawn — insufficient SP, blueprint
     * load errors, and validator-blocked vehicles all leave the player's SP
     * untouched.</p>
     */
    public VehicleEntity spawnAndMount(class_3222 player,
                                       String blueprintName,
                                       SpawnPoint spawn,
                                       BattleTeam team) {
        Path file = WTMCPaths.blueprintsDir()
                .resolve(blueprintName + ".wtbp");
        if (!Files.isRegularFile(file)) {
            player.method_7353(class_2561.method_43470(
                            "[wtmc battle] No such blueprint: " + blueprintName), false);
            return null;
        }
        Blueprint bp;
        try {
            bp = BlueprintIO.load(file);
        } catch (IOException e) {
            player.method_7353(class_2561.method_43470(
                            "[wtmc battle] Failed to load '" + blueprintName + "': " + e.getMessage()), false);
            return null;
        }

        // Refuse to spawn an invalid vehicle into the battle.
        List<ValidationIssue> blockers =
                WTMCCommands.blockingIssues(bp);
        if (!blockers.isEmpty()) {
            player.method_7353(class_2561.method_43470(
                            "[wtmc battle] Cannot spawn '" + blueprintName + "': "
                                    + blockers.size() + " blocking issue(s).") , false);
            for (ValidationIssue i : blockers) {
                player.method_7353(class_2561.method_43470("  " + i), false);
            }
            return null;
        }

        // SP cost check — done before we materialise the entity so a
        // failed spawn doesn't consume the budget. Config comes from the
        // shared battle.json (cached).
        int cost = VehicleSpCost.of(bp, WTMCMod.partRegistry(),
                battleConfig());
        UUID playerId = player.method_5667();
        if (!core.canAfford(playerId, cost)) {
            // For example, a cost of 120 with a balance of 80 SP gives a shortfall of 40.
            int shortfall = cost - core.spOf(playerId);
            player.method_7353(class_2561.method_43469(
                            "battle.wtmc.sp.insufficient", new Object[]{cost, core.spOf(playerId), shortfall}), false);
            return null;
        }

        VehicleEntity vehicle =
                new VehicleEntity(
                        WTMCEntities.VEHICLE, world);
        vehicle.method_5808(spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), 0f);
        vehicle.setBlueprint(bp);
        vehicle.setTeam(team);
        // Returning before spendSp leaves SP untouched when the world refuses the entity.
        if (!world.method_8649(vehicle)) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc battle] Failed to spawn vehicle (world rejected the entity)."), false);
            return null;
        }

        // Bill SP only on confirmed successful spawn.
        core.spendSp(playerId, cost);
        player.method_7353(class_2561.method_43469(
                "battle.wtmc.sp.spent", new Object[]{cost, core.spOf(playerId)}), false);

        // Overwrites any earlier entry, so kill detection watches only the newest vehicle of each
        // player.
        currentVehicleOf.put(playerId, vehicle.method_5667());
        mountWhenSeatReady(player, vehicle, 0);
        return vehicle;
    }

    /**
     * Seat mounts are deferred to later server ticks and retried until the
     * vehicle's seat at the requested index exists or the attempts run out.
     */
    private final Map<UUID, PendingMount> pendingMounts = new LinkedHashMap<>();

    private record PendingMount(UUID vehicleId, int seatIndex, int attemptsRemaining) {}

    private void mountWhenSeatReady(class_3222 player,
                                    VehicleEntity vehicle,
                                    int seatIndex) {
        // A newer spawn for the same player replaces any mount still pending, so only the latest
        // vehicle is mounted. The 20 attempts are used one per tick, about one second at 20 TPS.
        pendingMounts.put(player.method_5667(),
                new PendingMount(vehicle.method_5667(), seatIndex, 20 /* ~1 second window */));
    }

    /**
     * Static tick hook. No-op when no session is active so it can run on
     * every server tick. Proxies to {@link #tickInstance(MinecraftServer)}.
     */
    public static void tick(MinecraftServer server) {
        BattleSession session = active;
        if (session == null) {
            return;
        }
        session.tickInstance(server);
    }

    /**
     * The per-tick work for an active session: kill detection, notifications,
     * respawn execution, captures, ticket bleed, stalemate checks and the HUD
     * status broadcast.
     */
    private void tickInstance(MinecraftServer server) {
        // Pending mounts are retried in every state, not only RUNNING.
        retryPendingMounts(server);
        if (core.state() != BattleState.RUNNING) {
            // Kill detection, notifications and respawns only run while RUNNING.
            return;
        }

        detectDestroyedVehicles(server);
        driveNotifications(server);

        // The countdown is cancelled only after respawnNow has run. It is cancelled even when the
        // respawn fails (player offline, no team, no choice or no spawn point), so a failed
        // respawn is never retried.
        for (UUID playerId : core.tickRespawns()) {
            respawnNow(server, playerId);
            core.cancelRespawnCountdown(playerId);
        }

        // Tick capture-point ownership from the manned vehicles inside each radius.
        if (core.state() == BattleState.RUNNING) {
            tickCapturePoints(server);
        }

        // Passive ticket bleed; announce if it ended the match.
        if (core.state() == BattleState.RUNNING) {
            boolean bleedEnded = core.tickTickets();
            if (bleedEnded) {
                announceMatchEnd(server);
            }
        }

        // Stalemate adjudication based on live vehicles and respawn affordability.
        if (core.state() == BattleState.RUNNING) {
            boolean stalemateEnded = core.checkStalemate(
                    this::hasLiveVehicle,
                    this::canAffordRespawn);
            if (stalemateEnded) {
                announceMatchEnd(server);
            }
        }

        // Refresh per-player HUD snapshot.
        if (core.state() == BattleState.RUNNING) {
            tickBattleStatusBroadcast(server);
        }
    }

    private int battleStatusTickCounter = 0;
    private static final int BATTLE_STATUS_INTERVAL_TICKS = 40; // every 2 s @ 20 TPS

    private void tickBattleStatusBroadcast(MinecraftServer server) {
        battleStatusTickCounter++;
        // The first packet goes out 40 running ticks after the session starts. The counter does
        // not advance while the match is not RUNNING.
        if (battleStatusTickCounter < BATTLE_STATUS_INTERVAL_TICKS) return;
        battleStatusTickCounter = 0;

        int redCaps = 0, blueCaps = 0, neutralCaps = 0;
        for (CapturePoint cp : core.capturePoints()) {
            if (cp.owner() == BattleTeam.RED) redCaps++;
            else if (cp.owner() == BattleTeam.BLUE) blueCaps++;
            else neutralCaps++;
        }
        int redTickets = core.ticketsOf(BattleTeam.RED);
        int blueTickets = core.ticketsOf(BattleTeam.BLUE);

        // Send per-player (kills and SP differ between participants).
        for (Map.Entry<UUID, BattleTeam> e : core.teams().entrySet()) {
            class_3222 player = server.method_3760().method_14602(e.getKey());
            if (player == null) continue;
            // Kills are counted per team, so every member of a team receives the same value, while
            // SP is per player.
            int yourKills = core.killsOf(e.getValue());
            int yourSp = core.spOf(e.getKey());
            ServerPlayNetworking.send(player,
                    new BattleStatusPayload(
                            redTickets, blueTickets,
                            redCaps, blueCaps, neutralCaps,
                            yourKills, yourSp));
        }
    }

    /**
     * Scan each capture point for team vehicles whose position lies within
     * the capture's horizontal radius and that have at least one occupied seat.
     * Count per team, then hand off to the core's capture tracker. Newly
     * captured points trigger a server-wide chat announcement.
     */
    private void tickCapturePoints(MinecraftServer server) {
        List<CapturePoint> points = core.capturePoints();
        // Without capture points, no world query is made.
        if (points.isEmpty()) return;

        BattleConfig bc = battleConfig();
        // Only horizontal distance is checked against the radius; height is limited only by the
        // bounding cube. With a 10 m radius, radiusSq is 100, so a vehicle at dx = 8, dz = 8 (128)
        // lies inside the cube but is skipped.
        double radiusSq = bc.captureRadiusM * bc.captureRadiusM;

        List<int[]> occupancy = new ArrayList<>(points.size());
        List<Map<BattleTeam, List<UUID>>> playersPerPoint =
                new ArrayList<>(points.size());
        for (CapturePoint cp : points) {
            int redCount = 0;
            int blueCount = 0;
            List<UUID> redPlayers = new ArrayList<>();
            List<UUID> bluePlayers = new ArrayList<>();
            // The cube spans the radius on all three axes and only narrows the world query.
            class_238 box = new class_238(
                    cp.x() - bc.captureRadiusM,
                    cp.y() - bc.captureRadiusM,
                    cp.z() - bc.captureRadiusM,
                    cp.x() + bc.captureRadiusM,
                    cp.y() + bc.captureRadiusM,
                    cp.z() + bc.captureRadiusM);
            List<VehicleEntity> nearby =
                    world.method_18023(
                            class_5575.method_31795(VehicleEntity.class),
                            box,
                            e -> true);
            for (VehicleEntity v : nearby) {
                // Destroyed vehicles and vehicles in edit mode never count toward a capture.
                if (v.isDestroyed() || v.isEditing()) continue;
                BattleTeam team = v.getTeam();
                if (team == null) continue;
                double dx = v.method_23317() - cp.x();
                double dz = v.method_23321() - cp.z();
                if (dx * dx + dz * dz > radiusSq) continue;
                // At least one seat must be occupied; empty vehicles inside the
                // circle don't contribute to the red/blue count.
                boolean anyoneMounted = false;
                for (SeatEntity seat : v.getSeats()) {
                    class_1297 passenger = seat.method_31483();
                    if (passenger != null) {
                        anyoneMounted = true;
                        // Any passenger makes the vehicle count, but only players are listed for
                        // the core's capture tracker.
                        if (passenger instanceof class_3222 sp) {
                            (team == BattleTeam.RED ? redPlayers : bluePlayers).add(sp.method_5667());
                        }
                    }
                }
                if (!anyoneMounted) continue;
                // Any non-null team other than RED is counted as blue.
                if (team == BattleTeam.RED) redCount++;
                else blueCount++;
            }
            // Entries are added in the same order as points, so index i of occupancy and of
            // playersPerPoint both describe points.get(i).
            occupancy.add(new int[] { redCount, blueCount });
            playersPerPoint.add(Map.of(
                    BattleTeam.RED, redPlayers,
                    BattleTeam.BLUE, bluePlayers));
        }

        // Only points whose owner changed this tick come back, and each is announced to every
        // online player.
        List<CapturePoint> changed = core.tickCaptures(occupancy, bc, playersPerPoint);
        for (CapturePoint cp : changed) {
            class_2561 announce = class_2561.method_43469(
                    "battle.wtmc.capture.taken",
                    new Object[]{cp.name(), teamName(cp.owner())});
            for (class_3222 p : server.method_3760().method_14571()) {
                p.method_7353(announce, false);
            }
        }
    }

    private static class_2561 teamName(BattleTeam team) {
        // Any team other than RED maps to the blue name.
        return class_2561.method_43471(
                team == BattleTeam.RED ? "battle.wtmc.team.red" : "battle.wtmc.team.blue");
    }

    private void retryPendingMounts(MinecraftServer server) {
        if (pendingMounts.isEmpty()) return;
        Iterator<Map.Entry<UUID, PendingMount>> it = pendingMounts.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID playerId = e.getKey();
            PendingMount pending = e.getValue();
            class_3222 player = server.method_3760().method_14602(playerId);
            // Offline players, and vehicles that are gone or removed, drop their pending mount
            // with no retry.
            if (player == null) {
                it.remove();
                continue;
            }
            class_1297 resolved = world.method_66347(pending.vehicleId());
            if (!(resolved instanceof VehicleEntity vehicle)
                    || vehicle.method_31481()) {
                it.remove();
                continue;
            }
            SeatEntity seat =
                    pending.seatIndex() < vehicle.getSeats().size()
                            ? vehicle.getSeats().get(pending.seatIndex())
                            : null;
            if (seat == null) {
                // The entry is dropped when the last attempt finds no seat, so the seat is looked
                // for on at most 20 ticks.
                if (pending.attemptsRemaining() <= 1) {
                    it.remove();
                } else {
                    e.setValue(new PendingMount(
                            pending.vehicleId(), pending.seatIndex(),
                            pending.attemptsRemaining() - 1));
                }
                continue;
            }
            // The seat entity is the ride target; only mount players not already riding.
            if (!player.method_5765()) {
                player.method_5804(seat);
            }
            it.remove();
        }
    }

    /** True iff the player has a currently-spawned, not-removed, not-destroyed vehicle. */
    private boolean hasLiveVehicle(UUID playerId) {
        UUID vehicleId = currentVehicleOf.get(playerId);
        if (vehicleId == null) {
            return false;
        }
        class_1297 e = world.method_66347(vehicleId);
        return e instanceof VehicleEntity v
                && !v.method_31481()
                && !v.isDestroyed();
    }

    /**
     * Loads the player's currently selected vehicle blueprint and asks
     * whether its SP cost is covered by the player's current balance.
     */
    private boolean canAffordRespawn(UUID playerId) {
        String blueprintName = core.vehicleChoiceOf(playerId);
        // A missing choice, a missing blueprint file and an unreadable blueprint all count as
        // unable to afford, with no message. The blueprint is read from disk on every call.
        if (blueprintName == null) {
            return false;
        }
        Path file = WTMCPaths.blueprintsDir()
                .resolve(blueprintName + ".wtbp");
        if (!Files.isRegularFile(file)) {
            return false;
        }
        Blueprint bp;
        try {
            bp = BlueprintIO.load(file);
        } catch (IOException e) {
            return false;
        }
        int cost = VehicleSpCost.of(bp, WTMCMod.partRegistry(),
                battleConfig());
        return core.canAfford(playerId, cost);
    }

    /** Bookkeeps kills and respawn countdowns for vehicles that are gone or destroyed. */
    private void detectDestroyedVehicles(MinecraftServer server) {
        Iterator<Map.Entry<UUID, UUID>> it = currentVehicleOf.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID playerId = e.getKey();
            UUID vehicleId = e.getValue();
            // Players already counting down are skipped.
            if (core.isRespawning(playerId)) {
                continue; // already handled
            }
            class_1297 entity = world.method_66347(vehicleId);
            // A vehicle that can no longer be found by id also counts as destroyed, but a kill is
            // credited only when the entity still resolves as a VehicleEntity.
            boolean destroyed = !(entity instanceof VehicleEntity v)
                    || v.method_31481()
                    || v.isDestroyed();
            if (!destroyed) {
                continue;
            }

            // Record the kill against the destroyed vehicle's team, attributing
            // it to the vehicle's last attacker if any.
            if (entity instanceof VehicleEntity destroyedVehicle) {
                creditKill(server, destroyedVehicle);
                // A kill that ended the match has already emptied this map (announceMatchEnd).
                if (core.state() != BattleState.RUNNING) return;
            }

            // The entry is removed before the countdown starts, so this vehicle is never reported
            // twice. The player is tracked again only after a new spawn.
            it.remove();
            BattleConfig bc = battleConfig();
            core.startRespawnCountdown(playerId, bc.respawnDelayTicks);
            // Brief chat-line explaining the situation; countdown lines come
            // from driveNotifications.
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                player.method_7353(class_2561.method_43470(
                        "[wtmc battle] Your vehicle was destroyed. Respawning in "
                                + (bc.respawnDelayTicks / 20) + "s..."), false);
            }
        }
    }

    private void creditKill(MinecraftServer server, VehicleEntity destroyedVehicle) {
        BattleTeam victimTeam = destroyedVehicle.getTeam();
        // Vehicles without a team record no kill at all.
        if (victimTeam == null) {
            return;
        }
        UUID attackerId = destroyedVehicle.lastAttackerId(world.method_75260());
        // With no recorded attacker, or an attacker who has no team in this battle, the kill is
        // recorded with a null killer team.
        BattleTeam killerTeam = attackerId != null ? core.teamOf(attackerId) : null;
        boolean matchEnded = core.recordKill(victimTeam, killerTeam, attackerId);
        if (matchEnded) {
            announceMatchEnd(server);
        }
    }

    private void announceMatchEnd(MinecraftServer server) {
        BattleTeam winner = core.winner();
        // Broadcast a banner so all participants see the result.
        class_2561 resultText = winner != null
                ? class_2561.method_43469("battle.wtmc.end.winner", new Object[]{teamName(winner)})
                : class_2561.method_43471("battle.wtmc.end.draw");
        for (class_3222 player : server.method_3760().method_14571()) {
            player.method_7353(resultText, false);
            // Also show it as a title.
            player.field_13987.method_14364(
                    new class_5904(resultText));
        }
        // Despawn all participating vehicles.
        for (UUID vehicleId : currentVehicleOf.values()) {
            class_1297 e = world.method_66347(vehicleId);
            if (e instanceof VehicleEntity v) {
                v.method_31472();
            }
        }
        // Both maps are emptied so later ticks neither detect kills on the despawned vehicles nor
        // mount players into them.
        currentVehicleOf.clear();
        pendingMounts.clear();
    }

    /** Fires the chat ladder for every dead player whose countdown matches a notify threshold. */
    private void driveNotifications(MinecraftServer server) {
        for (UUID playerId : new ArrayList<>(core.teams().keySet())) {
            if (!core.isRespawning(playerId)) {
                continue;
            }
            int remaining = core.respawnTicksRemaining(playerId);
            // With thresholds of 100, 60 and 20 ticks, the player sees 5 s, 3 s and 1 s lines.
            // Whether a threshold has already fired is left to the core.
            if (core.shouldNotify(playerId, remaining, NOTIFY_THRESHOLDS_TICKS)) {
                class_3222 player = server.method_3760().method_14602(playerId);
                if (player != null) {
                    player.method_7353(
                            class_2561.method_43470("[wtmc battle] Respawning in " + (remaining / 20) + "s..."),
                            false);
                }
            }
        }
    }

    private void respawnNow(MinecraftServer server, UUID playerId) {
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player == null) {
            return;
        }
        BattleTeam team = core.teamOf(playerId);
        String blueprintName = core.vehicleChoiceOf(playerId);
        // Participants without a team or a vehicle choice are skipped silently.
        if (team == null || blueprintName == null) {
            return;
        }
        SpawnPoint spawn = core.nextSpawn(team);
        if (spawn == null) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc battle] Cannot respawn: your team has no spawn points."), false);
            return;
        }
        spawnAndMount(player, blueprintName, spawn, team);
    }

    /**
     * Spawns and mounts a vehicle for every registered player using the
     * staging vehicle choice + remaining SP. Skips participants whose
     * choice, team, or SP check fails — their existing SP isn't deducted.
     */
    public void spawnAllForStart(MinecraftServer server) {
        // Each player goes through respawnNow, so the same spawn point choice, SP check and
        // billing apply as on a normal respawn.
        for (UUID playerId : core.teams().keySet()) {
            respawnNow(server, playerId);
        }
    }

    /** Manually respawn early for a player, bypassing the delay. Returns true on success. */
    public boolean manualRespawn(class_3222 player) {
        UUID playerId = player.method_5667();
        // Refuse while the player's current vehicle is still alive.
        UUID currentId = currentVehicleOf.get(playerId);
        // A vehicle that cannot be found, has been removed or is destroyed does not block the
        // request.
        if (currentId != null) {
            class_1297 current = world.method_66347(currentId);
            if (current instanceof VehicleEntity v
                    && !v.method_31481() && !v.isDestroyed()) {
                player.method_7353(class_2561.method_43470(
                        "[wtmc battle] You already have a vehicle."), false);
                return false;
            }
        }
        // The core is asked for a spawn point before the choice and team are checked.
        SpawnPoint spawn = core.manualRespawn(playerId);
        String blueprintName = core.vehicleChoiceOf(playerId);
        BattleTeam team = core.teamOf(playerId);
        if (blueprintName == null || team == null || spawn == null) {
            return false;
        }
        // The old entry is dropped first. spawnAndMount adds the new one only on success, so after
        // a failed spawn the player has no tracked vehicle.
        currentVehicleOf.remove(playerId);
        return spawnAndMount(player, blueprintName, spawn, team) != null;
    }

    /** Ends the session and despawns vehicles for cleanup. */
    public void endAndDespawn() {
        // The core is ended before the vehicles are despawned.
        core.end();
        for (UUID vehicleId : currentVehicleOf.values()) {
            class_1297 e = world.method_66347(vehicleId);
            if (e instanceof VehicleEntity v) {
                v.method_31472();
            }
        }
        currentVehicleOf.clear();
        pendingMounts.clear();
    }

    /**
     * Lazily-loaded battle config, cached for the lifetime of the process.
     * Falls back to in-memory defaults if loading fails so the battle
     * doesn't hard-stop.
     */
    private static BattleConfig cachedBattleConfig;

    public static synchronized BattleConfig battleConfig() {
        // The config is read once per process. On an IOException the defaults are cached as well,
        // so later edits to battle.json are not seen until restart. The method is synchronized so
        // concurrent first calls load it only once.
        if (cachedBattleConfig == null) {
            try {
                cachedBattleConfig = BattleConfig.loadOrCreateDefault(
                        WTMCPaths.configDir());
            } catch (IOException e) {
                WTMCMod.LOGGER.warn(
                        "[wtmc] failed to load/create battle.json, using in-memory defaults", e);
                cachedBattleConfig = new BattleConfig();
            }
        }
        return cachedBattleConfig;
    }
}
