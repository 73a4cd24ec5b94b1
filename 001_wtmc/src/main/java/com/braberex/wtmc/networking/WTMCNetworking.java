/*
 * Registers every network payload type and runs the server side of each client request for
 * driving, firing, loading and the vehicle editor. registerCommon pairs each payload ID with its
 * codec, and registerServerReceivers binds one receiver per client-to-server ID. Edit handlers act
 * on the player's EditSession, and the others act on the vehicle found by drivenVehicleOf. Firing
 * is split in two: packets only record whether the fire inputs are held in static maps, and
 * tickFiring, which must be called once per server tick, turns the held inputs into shots through
 * Weapon.tryFire and spawnShell.
 */
package com.braberex.wtmc.networking;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.WTMCSounds;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintEditor;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.combat.CombatEffects;
import com.braberex.wtmc.combat.FireHandler;
import com.braberex.wtmc.combat.LockManager;
import com.braberex.wtmc.combat.MountAimGate;
import com.braberex.wtmc.combat.MuzzleResolver;
import com.braberex.wtmc.combat.ShellEntity;
import com.braberex.wtmc.combat.ShellSpec;
import com.braberex.wtmc.combat.SmokeDischarger;
import com.braberex.wtmc.combat.VehicleArmament;
import com.braberex.wtmc.combat.Weapon;
import com.braberex.wtmc.combat.WeaponSounds;
import com.braberex.wtmc.combat.WeaponSpec;
import com.braberex.wtmc.command.WTMCCommands;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.edit.EditSession;
import com.braberex.wtmc.edit.EditSessionManager;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.NodeDirAngles;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.FixedWeaponClassifier;
import com.braberex.wtmc.vehicle.PartTransformResolver;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.TurretAim;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.WTMCEntities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Packet registration (common side) and the server-side receive handlers.
 *
 * <p>Every receiver hands its payload to the server thread before handling it.
 * Edit handlers look up the player's session there and ignore the packet if
 * there is none or if its entity is dead.
 */
public final class WTMCNetworking {

    /**
     * Static-only holder, so it is never instantiated.
     */
    private WTMCNetworking() {}

    /** Common registration: codecs for every C2S and S2C payload. */
    public static void registerCommon() {
        // Each ID is registered with its codec and direction before registerServerReceivers binds
        // receivers to the same client-to-server IDs. A payload type left out here can be neither
        // sent nor received.
        PayloadTypeRegistry.playC2S().register(EditAttachPayload.ID, EditAttachPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditDetachPayload.ID, EditDetachPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditUndoPayload.ID, EditUndoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditPickPayload.ID, EditPickPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditModulePayload.ID, EditModulePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditImportPayload.ID, EditImportPayload.CODEC);
        // Server-to-client types are registered here as well, because the server encodes them when
        // it sends, as handlePick and handleNodeAdjustModeToggle do with the selection and mode
        // syncs.
        PayloadTypeRegistry.playS2C().register(EditSelectionSyncPayload.ID, EditSelectionSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PacketCtrlVehicle.ID, PacketCtrlVehicle.CODEC);
        PayloadTypeRegistry.playC2S().register(FirePayload.ID, FirePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MgFirePayload.ID, MgFirePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SwitchShellPayload.ID, SwitchShellPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SwitchWeaponPayload.ID, SwitchWeaponPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BombReleasePayload.ID, BombReleasePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SmokePayload.ID, SmokePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LoadItemPayload.ID, LoadItemPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LoadMissilePayload.ID, LoadMissilePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(GearTogglePayload.ID, GearTogglePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenLoadUiPayload.ID, OpenLoadUiPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LockTogglePayload.ID, LockTogglePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HitMarkerPayload.ID, HitMarkerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ExtinguishPayload.ID, ExtinguishPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RepairPayload.ID, RepairPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeAdjustModeTogglePayload.ID, NodeAdjustModeTogglePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NodeAdjustModeSyncPayload.ID, NodeAdjustModeSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeAdjustPayload.ID, NodeAdjustPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeAdjustSelectPayload.ID, NodeAdjustSelectPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NodeAddedSyncPayload.ID, NodeAddedSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeRemovePayload.ID, NodeRemovePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeEditPayload.ID, NodeEditPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NodeRemoveModeSyncPayload.ID, NodeRemoveModeSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditBeltPayload.ID, EditBeltPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditRemoveBeltPayload.ID, EditRemoveBeltPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BattleStatusPayload.ID, BattleStatusPayload.CODEC);
    }

    /** Server-only: bind every receiver. */
    public static void registerServerReceivers() {
        // Every receiver below follows one pattern. The lambda only schedules a task, and
        // ctx.player() and the payload are read when that task runs. The static maps and sets in
        // this class are therefore touched only from these scheduled tasks and from tickFiring.
        ServerPlayNetworking.registerGlobalReceiver(EditAttachPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleAttach(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(EditDetachPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleDetach(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(EditUndoPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleUndo(ctx.player())));
        ServerPlayNetworking.registerGlobalReceiver(EditPickPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handlePick(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(EditModulePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleModule(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(EditImportPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleImport(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(PacketCtrlVehicle.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleCtrlVehicle(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(FirePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleFire(ctx.player(), p)));
        // MG fire has no handler of its own. It only records the held flag, which tickMgFiring
        // reads on each tick. Unlike main fire it has no latch to clear.
        ServerPlayNetworking.registerGlobalReceiver(MgFirePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() ->
                        mgFiringState.put(ctx.player().method_5667(), p.firing())));
        ServerPlayNetworking.registerGlobalReceiver(SwitchShellPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleSwitchShell(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(SwitchWeaponPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleSwitchWeapon(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(BombReleasePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleBombRelease(ctx.player())));
        ServerPlayNetworking.registerGlobalReceiver(SmokePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleSmoke(ctx.player())));
        ServerPlayNetworking.registerGlobalReceiver(LoadMissilePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleLoadMissile(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(LoadItemPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleLoadItem(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(GearTogglePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> {
                    // Only the driver of a live, non-editing vehicle can toggle the gear. A
                    // non-null result from toggleGearManual is an error text for the player, and
                    // null means success.
                    VehicleEntity v = drivenVehicleOf(ctx.player());
                    if (v != null) {
                        String error = v.toggleGearManual();
                        if (error != null) ctx.player().method_7353(class_2561.method_43470(error), true);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(LockTogglePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleLockToggle(ctx.player())));
        ServerPlayNetworking.registerGlobalReceiver(ExtinguishPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleExtinguish(ctx.player())));
        // Forwards the held/released state of the repair key to the vehicle.
        ServerPlayNetworking.registerGlobalReceiver(RepairPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleRepair(ctx.player(), p)));

        // --- node-adjust mode ---
        // Guarded like every other session handler by requireSession; the
        // handlers that mutate state also check the node-adjust mode flag.
        ServerPlayNetworking.registerGlobalReceiver(NodeAdjustModeTogglePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleNodeAdjustModeToggle(ctx.player())));
        // Adjust and select return silently unless node-adjust mode is on. Remove needs remove
        // mode as well, and node edit needs only a session.
        ServerPlayNetworking.registerGlobalReceiver(NodeAdjustPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleNodeAdjust(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(NodeAdjustSelectPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleNodeAdjustSelect(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(NodeRemovePayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleNodeRemove(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(NodeEditPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleNodeEdit(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(EditBeltPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleBelt(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(EditRemoveBeltPayload.ID, (p, ctx) ->
                ctx.player().method_51469().method_8503().execute(() -> handleRemoveBelt(ctx.player(), p)));
        // Logged once, after every receiver is bound.
        WTMCMod.LOGGER.info("[wtmc] Networking: registered edit-session codecs + receivers.");
    }

    /**
     * Client-side vehicle state. Accepted only from the driver of a live,
     * non-editing vehicle the player is seated in.
     */
    private static void handleCtrlVehicle(class_3222 player, PacketCtrlVehicle payload) {
        // This finds the vehicle through the seat's parent, like drivenVehicleOf, but it does not
        // check the seat index. Driver identity is checked by UUID on the next lines instead.
        class_1297 ridden = player.method_5854();
        VehicleEntity v = null;
        if (ridden instanceof SeatEntity seat) {
            v = seat.getParentVehicle();
        }
        if (v == null || !v.method_5805() || v.isEditing()) return;
        // The driver is compared by UUID, so only the player the vehicle reports as its driver can
        // push state. A passenger in another seat is dropped here.
        if (!(v.getDriver() instanceof class_3222 d) || !d.method_5667().equals(player.method_5667()))
            return;
        // Reject a state claiming a position more than 250 blocks from the
        // server-side vehicle.
        double x = payload.posX(), y = payload.posY(), z = payload.posZ();
        // The bound 62500 is 250 squared. A claimed position 200 blocks away gives 40000 and is
        // accepted, and one 300 blocks away gives 90000 and is dropped.
        if (v.method_5649(x, y, z) > 250.0 * 250.0) return;
        // The whole client state, including turret yaw, gun pitch, throttle, rotor spin and the
        // hull aim point, goes to the vehicle in this one call.
        v.applyClientState(x, y, z,
                payload.yaw(), payload.pitch(),
                payload.speed(), payload.steer(),
                payload.turretYaw(), payload.gunPitch(), payload.roll(),
                payload.throttleOrCollective(),
                payload.rotorSpinDegPerTick(),
                payload.stalled(),
                payload.aimHullX(),
                payload.aimHullZ()
        );
    }

    /** Player UUID → whether their main fire input is currently held. */
    private static final Map<UUID, Boolean> firingState = new HashMap<>();

    /** Player UUID → whether their MG fire input is currently held. */
    private static final Map<UUID, Boolean> mgFiringState = new HashMap<>();

    /** Players who already fired a missile during the current press of the
     *  fire input; cleared when the input is released. */
    private static final Set<UUID> missileTriggerLatched = new HashSet<>();

    /** Throttle state for {@link #logFireDiagnosticOnce}: player UUID → tick of
     *  the last diagnostic line logged for them. */
    private static final Map<UUID, Long> lastFireDiagnosticTick = new HashMap<>();
    /**
     * The diagnostic clock counts 50 ms steps, so 200 of them is about 10 seconds between log
     * lines for the same player.
     */
    private static final long FIRE_DIAGNOSTIC_COOLDOWN_TICKS = 200L;

    /** Upper bound on the number of rounds a single client request may ask for. */
    private static final int MAX_REQUESTED_ROUNDS = 512;

    /**
     * This only records intent, and tickFiring does the firing. Releasing the input also clears
     * the missile latch, so the next press can launch one more missile.
     */
    private static void handleFire(class_3222 player, FirePayload payload) {
        firingState.put(player.method_5667(), payload.firing());
        if (!payload.firing()) {
            missileTriggerLatched.remove(player.method_5667());
        }
    }

    /**
     * Per-tick fire resolver for every player holding a fire input: applies the
     * lock and aim gates before delegating to {@link Weapon#tryFire}, and tells
     * the player why nothing fired.
     */
    public static void tickFiring(MinecraftServer server) {
        // MG fire is resolved before the main-fire map is read. It runs even when the main-fire
        // map is empty, so holding only the MG input still fires.
        tickMgFiring(server);
        if (firingState.isEmpty()) return;
        for (Map.Entry<UUID, Boolean> entry : firingState.entrySet()) {
            // Released inputs stay in the map with false until clearFiringState, so they are
            // skipped here rather than removed.
            if (!Boolean.TRUE.equals(entry.getValue())) continue;
            // A UUID with no online player is skipped, but its entry is kept.
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) continue;
            VehicleEntity vehicle = drivenVehicleOf(player);
            // A destroyed vehicle, or one with gunnery disabled, fires nothing and gets no
            // feedback.
            if (vehicle == null || vehicle.isDestroyed() || vehicle.isGunneryDisabled()) continue;
            VehicleArmament armament = vehicle.getArmament();
            if (armament == null) {
                logFireDiagnosticOnce(player.method_5667(),
                        "armament is null (tickArmament has not run for this vehicle yet, or the vehicle has no blueprint)");
                continue;
            }
            if (armament.gunCount() == 0) {
                logFireDiagnosticOnce(player.method_5667(),
                        "armament has zero gun mounts -- if this blueprint is SUPPOSED to carry weapons, check the server log's own '[wtmc] Loaded N pack(s), M part(s)' startup line: a gun/ammo part id referenced by the blueprint but missing from every loaded pack (under <gameDir>/wtmc/packs/) resolves to null and is silently skipped, per VehicleArmament.build's Javadoc");
                continue;
            }
            List<String> weaponTypes = armament.weaponTypes();
            int selected = vehicle.getSelectedWeaponGroup();
            // An out-of-range selection falls back to every mount. With weapon types [cannon, mg],
            // index 1 fires only mg mounts, while index 5 gives a null key and armament.mounts().
            String selectedGroupKey = selected >= 0 && selected < weaponTypes.size() ? weaponTypes.get(selected) : null;
            List<VehicleArmament.Mount> firingMounts = selectedGroupKey != null
                    ? armament.mountsOfType(selectedGroupKey)
                    : armament.mounts();
            // For a missile group the mount list is narrowed again, to the pylons that carry the
            // selected missile type.
            boolean missileGroup = armament.isMissileGroup(selectedGroupKey);
            if (missileGroup) {
                firingMounts = armament.missileMounts(selectedGroupKey, vehicle.getSelectedMissileType());
            }
            // Missiles fire once per press of the fire input; the press stays spent for every group,
            // since firing the last pylon missile shifts the selected index onto another group.
            boolean triggerLatched = missileTriggerLatched.contains(player.method_5667());
            PartDef gateHullDef = null;
            Blueprint gateBp = vehicle.getBlueprint();
            // The root part of the blueprint is resolved once per player per tick and handed to
            // MountAimGate as the hull definition. It is null when there is no blueprint or root
            // entry.
            Blueprint.PartEntry gateRoot = gateBp == null ? null : gateBp.parts().get(gateBp.root());
            gateHullDef = gateRoot == null ? null : WTMCMod.partRegistry().resolve(gateRoot.part());
            int blockedByAim = 0;
            int blockedByLock = 0;
            boolean anyFired = false;
            // Each mount passes the lock gate first, then the aim gate, then tryFire. The two
            // counters record how many mounts each gate stopped, and the feedback below uses them.
            if (!triggerLatched) for (VehicleArmament.Mount mount : firingMounts) {
                // Only non-SACLOS missiles need a missile lock. SACLOS missiles and every gun go
                // straight on to the aim check.
                if (mount.weapon().spec().isMissile() && !mount.weapon().spec().isSaclos() && !vehicle.isMissileLocked()) {
                    blockedByLock++;
                    continue;
                }
                if (!MountAimGate.isOnTarget(vehicle, gateHullDef, mount.muzzleGroup())) {
                    blockedByAim++;
                    continue;
                }
                // tryFire calls the handler with the shell to fire, and the handler spawns the
                // projectile from this mount's muzzle.
                FireHandler fireHandler = (shell, dispersionMoa) -> spawnShell(vehicle, mount, shell);
                if (mount.weapon().tryFire(fireHandler)) {
                    anyFired = true;
                    if (missileGroup) {
                        missileTriggerLatched.add(player.method_5667());
                        // After the first launched missile the player is latched and the loop
                        // stops, so one press releases one missile even when several pylons are
                        // ready.
                        break;
                    }
                }
            }
            // Feedback is only worked out when a press is live, there are mounts to fire, and none
            // of them fired on this tick.
            if (!anyFired && !triggerLatched && !firingMounts.isEmpty()) {
                boolean outOfAmmo = false;
                for (VehicleArmament.Mount mount : firingMounts) {
                    Weapon weapon = mount.weapon();
                    // An IDLE weapon with no selected shell, or with none left of it, counts as
                    // out of ammo. A reloading weapon is not counted, so reload time alone never
                    // raises the ammo message.
                    if (weapon.state() == Weapon.State.IDLE
                            && (weapon.selectedShell() == null
                                    || weapon.ammo().selectedRemaining() <= 0)) {
                        outOfAmmo = true;
                        logFireDiagnosticOnce(player.method_5667(),
                                "mount " + mount.nodeKey() + " (" + weapon.spec().type()
                                        + ") is IDLE but out of ammo for its selected shell '"
                                        + weapon.selectedShell() + "' (" + weapon.ammo().totalRemaining()
                                        + " round(s) total remain across all shell types on this mount)");
                    }
                }
                // The message is chosen by priority: all mounts lock-blocked, then all mounts
                // aim-blocked, then out of ammo. With two mounts where one is lock-blocked and the
                // other aim-blocked, both counters are 1 and neither equals 2, so only the ammo
                // message can still appear.
                if (blockedByLock == firingMounts.size()) {
                    // Action bar (not chat): re-sent every blocked tick.
                    String hint = vehicle.getLockState() == LockManager.State.ACQUIRING
                            ? "[WTMC] MISSILE: ACQUIRING TARGET"
                            : "[WTMC] MISSILE: LOCK REQUIRED [F]";
                    player.method_7353(class_2561.method_43470(hint), true);
                } else if (blockedByAim == firingMounts.size()) {
                    player.method_7353(
                            class_2561.method_43470("[wtmc] 旋回中 / 射界外 — 砲が照準に達していません"), true);
                } else if (outOfAmmo) {
                    player.method_7353(
                            class_2561.method_43470("[wtmc] 弾切れ (数字キーで武器切替 / R で弾種)"), true);
                }
            }
        }
    }

    /**
     * Every mount of type "mg" fires while the MG input is held, whatever weapon group is
     * selected, and the lock and aim gates are not applied.
     */
    private static void tickMgFiring(MinecraftServer server) {
        if (mgFiringState.isEmpty()) return;
        for (Map.Entry<UUID, Boolean> entry : mgFiringState.entrySet()) {
            if (!Boolean.TRUE.equals(entry.getValue())) continue;
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) continue;
            VehicleEntity vehicle = drivenVehicleOf(player);
            if (vehicle == null || vehicle.isDestroyed() || vehicle.isGunneryDisabled()) continue;
            VehicleArmament armament = vehicle.getArmament();
            if (armament == null) continue;
            boolean anyFired = false;
            boolean anyMount = false;
            for (VehicleArmament.Mount mount : armament.mountsOfType("mg")) {
                anyMount = true;
                FireHandler fireHandler = (shell, dispersionMoa) -> spawnShell(vehicle, mount, shell);
                if (mount.weapon().tryFire(fireHandler)) {
                    anyFired = true;
                }
            }
            // The ammo hint is shown only when MG mounts exist and none fired. The break keeps it
            // to one message per tick, even with several empty guns.
            if (anyMount && !anyFired) {
                for (VehicleArmament.Mount mount : armament.mountsOfType("mg")) {
                    Weapon weapon = mount.weapon();
                    if (weapon.state() == Weapon.State.IDLE
                            && (weapon.selectedShell() == null || weapon.ammo().selectedRemaining() <= 0)) {
                        player.method_7353(class_2561.method_43470("[wtmc] \u6a5f\u9283\u5f3e\u5207\u308c"), true);
                        break;
                    }
                }
            }
        }
    }

    /** Logs a fire diagnostic at most once per cooldown per player. */
    private static void logFireDiagnosticOnce(UUID playerId, String message) {
        // Wall-clock milliseconds divided by 50 stand in for ticks. If the last line was at 1000,
        // a call at 1150 is 150 steps later and is suppressed, while a call at 1200 logs and
        // becomes the new mark.
        long now = System.currentTimeMillis() / 50L;
        Long last = lastFireDiagnosticTick.get(playerId);
        if (last == null || now - last >= FIRE_DIAGNOSTIC_COOLDOWN_TICKS) {
            lastFireDiagnosticTick.put(playerId, now);
            WTMCMod.LOGGER.info("[wtmc] fire input held but nothing fired for player {}: {}", playerId, message);
        }
    }

    /**
     * This runs inside tryFire's handler, after the shot is already counted. Every early return
     * below therefore spends a round without a projectile, which is why each one logs a warning.
     */
    private static void spawnShell(VehicleEntity vehicle, VehicleArmament.Mount firingMount, ShellSpec shell) {
        String gunNodeKey = firingMount != null ? firingMount.nodeKey() : null;
        // Only a class_3218 world can receive the entity. Anything else returns without a warning.
        if (!(vehicle.method_73183() instanceof class_3218 world)) return;
        Blueprint blueprint = vehicle.getBlueprint();
        PartRegistry registry = WTMCMod.partRegistry();
        if (blueprint == null) {
            WTMCMod.LOGGER.warn("[wtmc] spawnShell: vehicle {} has no blueprint -- shot consumed but no projectile spawned",
                    vehicle.method_5628());
            return;
        }
        Vector3f vehiclePos = new Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(),
                (float) vehicle.method_23321());
        MuzzleResolver.Muzzle muzzle;
        // There are two ways to find the muzzle. A mount with a muzzle group takes its pose from
        // the part's animated groups, and any other mount takes the resolved transform of its
        // node.
        if (firingMount != null && firingMount.muzzleGroup() != null) {
            // Single-OBJ weapon: the muzzle lives in an animated group of the part.
            Blueprint.PartEntry hullEntry = blueprint.parts().get(gunNodeKey);
            PartDef hullDef = hullEntry == null ? null : registry.resolve(hullEntry.part());
            if (hullDef == null) {
                WTMCMod.LOGGER.warn("[wtmc] spawnShell: vehicle {} single-OBJ weapon node '{}' did not resolve a part -- shot consumed but no projectile spawned",
                        vehicle.method_5628(), gunNodeKey);
                return;
            }
            // Group poses are built from the current turret yaw, gun pitch and the smoothed yaw
            // from the vehicle, and the muzzle group's matrix is then taken from the result.
            Map<String, Matrix4f> groupPoses = AnimatedGroupPose.compute(hullDef.animatedGroups(),
                    vehicle.getTurretYaw(), vehicle.getGunPitch(), vehicle.advanceAndGetSmoothedYaw());
            Matrix4f gunTransform = groupPoses.get(firingMount.muzzleGroup());
            if (gunTransform == null) {
                WTMCMod.LOGGER.warn("[wtmc] spawnShell: vehicle {} single-OBJ muzzle group '{}' did not resolve a pose -- shot consumed but no projectile spawned",
                        vehicle.method_5628(), firingMount.muzzleGroup());
                return;
            }
            PartDef.AnimatedGroupDef muzzleGroupDef = hullDef.animatedGroups().get(firingMount.muzzleGroup());
            // An explicit muzzle offset on the group definition comes first. Without one, the tip
            // is placed on the local +Z axis at the mesh's maximum Z, or at 2.0 when no mesh
            // loads.
            double[] muzzleLocal = muzzleGroupDef == null ? null : muzzleGroupDef.muzzle();
            Vector3f muzzleTipLocal;
            if (muzzleLocal != null) {
                muzzleTipLocal = new Vector3f((float) muzzleLocal[0], (float) muzzleLocal[1], (float) muzzleLocal[2]);
            } else {
                ObjMesh mesh = registry.getOrLoadMesh(hullDef);
                float muzzleZ = mesh != null ? mesh.aabb().maxZ : 2.0F;
                muzzleTipLocal = new Vector3f(0.0F, 0.0F, muzzleZ);
            }
            // Pitch and roll are passed as 0 here, so only the group pose and the vehicle yaw
            // orient this muzzle.
            muzzle = MuzzleResolver.resolve(gunTransform, muzzleTipLocal,
                    AnimatedGroupPose.restForward(hullDef.animatedGroups(), firingMount.muzzleGroup()),
                    vehiclePos, vehicle.method_36454(), 0.0F, 0.0F);
        } else {
            // Fixed weapons get no turret or gun rotation and are resolved with body pitch and
            // roll. Turret guns get the turret yaw and gun pitch on their mount nodes and use the
            // overload that takes yaw alone.
            boolean fixed = FixedWeaponClassifier.isFixed(blueprint, registry, gunNodeKey);
            Map<String, Float> extraRotationDeg = new HashMap<>();
            if (!fixed) {
                TurretAim.Mounts mounts = TurretAim.findMounts(blueprint, registry);
                if (mounts.hasTurret()) {
                    extraRotationDeg.put(mounts.turretNodeKey(), vehicle.getTurretYaw());
                }
                if (mounts.hasGun()) {
                    extraRotationDeg.put(mounts.gunNodeKey(), vehicle.getGunPitch());
                }
            }
            // The transforms cover every node reachable from the root. A gun node missing from the
            // result is one the resolver could not reach.
            Map<String, Matrix4f> transforms = PartTransformResolver.resolve(blueprint, registry, extraRotationDeg,
                    vehicle.getTurretYaw(), vehicle.getGunPitch(), Map.of());
            Matrix4f gunTransform = transforms.get(gunNodeKey);
            if (gunTransform == null) {
                WTMCMod.LOGGER.warn("[wtmc] spawnShell: vehicle {} gun node '{}' did not resolve a transform (PartTransformResolver.resolve found it unreachable) -- shot consumed but no projectile spawned",
                        vehicle.method_5628(), gunNodeKey);
                return;
            }
            Blueprint.PartEntry gunEntry = blueprint.parts().get(gunNodeKey);
            PartDef gunDef = gunEntry == null ? null : registry.resolve(gunEntry.part());
            ObjMesh mesh = gunDef == null ? null : registry.getOrLoadMesh(gunDef);
            // The tip sits at the far +Z end of the gun mesh. A barrel mesh reaching z = 3.4 gives
            // a tip of (0, 0, 3.4), and a mesh that does not load gives (0, 0, 2).
            float muzzleZ = mesh != null ? mesh.aabb().maxZ : 2.0F;
            Vector3f muzzleTipLocal = new Vector3f(0.0F, 0.0F, muzzleZ);
            muzzle = fixed
                    ? MuzzleResolver.resolve(gunTransform, muzzleTipLocal, vehiclePos, vehicle.method_36454(),
                            vehicle.getBodyPitch(), vehicle.getRoll())
                    : MuzzleResolver.resolve(gunTransform, muzzleTipLocal, vehiclePos, vehicle.method_36454());
        }
        // Rocket is tested before missile, so a spec that reports both is launched as a rocket.
        boolean isRocketMount = firingMount != null && firingMount.weapon().spec().isRocket();
        boolean isMissileMount = firingMount != null && firingMount.weapon().spec().isMissile();
        ShellEntity shellEntity = new ShellEntity(WTMCEntities.SHELL, world);
        class_243 muzzlePos = new class_243(muzzle.worldPos().x, muzzle.worldPos().y, muzzle.worldPos().z);
        class_243 muzzleDir = new class_243(muzzle.worldDir().x, muzzle.worldDir().y, muzzle.worldDir().z);
        if (isRocketMount) {
            shellEntity.launchRocket(muzzlePos, muzzleDir, shell);
        } else if (isMissileMount) {
            boolean saclos = firingMount.weapon().spec().isSaclos();
            // SACLOS missiles get no lock target. Other missiles take whatever vehicle the lock
            // currently points at, which may be null.
            VehicleEntity lockedTarget = saclos ? null : vehicle.getLockTargetVehicle(world);
            shellEntity.launchMissile(muzzlePos, muzzleDir, shell, lockedTarget);
            shellEntity.setSaclosGuided(saclos);
            Blueprint.PartEntry firedEntry = gunNodeKey == null ? null : blueprint.parts().get(gunNodeKey);
            PartDef firedDef = firedEntry == null ? null : registry.resolve(firedEntry.part());
            // Only pylon missiles that carry themselves, as VehicleArmament decides, are queued
            // for consumption by node key. Other missile mounts leave the blueprint as it is.
            if (firedDef != null && VehicleArmament.isSelfContainedPylonMissile(blueprint, registry, firedDef)) {
                vehicle.queueMissileConsumption(gunNodeKey);
            }
        } else {
            shellEntity.launch(muzzlePos, muzzleDir, shell);
        }
        // The shooter caliber is 0 when no mount is known.
        double caliberMm = firingMount != null ? firingMount.weapon().spec().caliberMm() : 0.0;
        shellEntity.setShooter(caliberMm, vehicle);
        world.method_8649(shellEntity);
        playWeaponFireSound(world, muzzlePos, firingMount != null ? firingMount.weapon().spec() : null);
        WeaponSpec firedSpec = firingMount != null ? firingMount.weapon().spec() : null;
        // Without a spec the muzzle blast falls back to cannon type and 75 mm.
        CombatEffects.muzzleBlast(world, muzzlePos, muzzleDir, firedSpec != null ? firedSpec.type() : "cannon",
                firedSpec != null ? firedSpec.caliberMm() : 75.0);
        // The reload sound after a shot plays only for weapons whose type is exactly "cannon".
        if (firingMount != null && "cannon".equals(firingMount.weapon().spec().type())) {
            playReloadSound(world, vehicle);
        }
    }

    /**
     * The sound plays 1.5 blocks above the vehicle origin, at volume 0.8 and pitch 1.0.
     */
    private static void playReloadSound(class_3218 world, VehicleEntity vehicle) {
        world.method_43128(null, vehicle.method_23317(), vehicle.method_23318() + 1.5, vehicle.method_23321(),
                WTMCSounds.WEAPON_RELOAD, class_3419.field_15248, 0.8F, 1.0F);
    }

    /**
     * Like spawnShell, this runs after tryFire has counted the release, so each early return logs
     * that a bomb was spent without a projectile.
     */
    private static void spawnBomb(VehicleEntity vehicle, String pylonNodeKey, ShellSpec shell) {
        if (!(vehicle.method_73183() instanceof class_3218 world)) return;
        Blueprint blueprint = vehicle.getBlueprint();
        PartRegistry registry = WTMCMod.partRegistry();
        if (blueprint == null) {
            WTMCMod.LOGGER.warn("[wtmc] spawnBomb: vehicle {} has no blueprint -- release consumed but no projectile spawned",
                    vehicle.method_5628());
            return;
        }
        // No extra rotations are passed, so pylons are placed by the blueprint pose alone.
        Map<String, Matrix4f> transforms = PartTransformResolver.resolve(blueprint, registry, Map.of(),
                vehicle.getTurretYaw(), vehicle.getGunPitch(), Map.of());
        Matrix4f pylonTransform = transforms.get(pylonNodeKey);
        if (pylonTransform == null) {
            WTMCMod.LOGGER.warn("[wtmc] spawnBomb: vehicle {} pylon node '{}' did not resolve a transform -- release consumed but no projectile spawned",
                    vehicle.method_5628(), pylonNodeKey);
            return;
        }
        Vector3f vehiclePos = new Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(),
                (float) vehicle.method_23321());
        // The release point is the pylon node's origin, with a zero local offset, under the
        // vehicle's yaw, pitch and roll.
        MuzzleResolver.Muzzle resolved = MuzzleResolver.resolve(pylonTransform,
                new Vector3f(0.0F, 0.0F, 0.0F), vehiclePos, vehicle.method_36454(), vehicle.getBodyPitch(),
                vehicle.getRoll());
        class_243 releasePos = new class_243(resolved.worldPos().x, resolved.worldPos().y, resolved.worldPos().z);
        ShellEntity bombEntity = new ShellEntity(WTMCEntities.SHELL, world);
        // The bomb is launched with the vehicle's current velocity instead of a direction, so it
        // starts moving with the aircraft.
        bombEntity.launchBomb(releasePos, vehicle.method_18798(), shell);
        VehicleArmament armament = vehicle.getArmament();
        // The caliber and fire sound come from the mount registered at the pylon node. When there
        // is none, the caliber is 0 and the sound falls back to cannon.
        VehicleArmament.Mount releasingMount = armament != null ? armament.mount(pylonNodeKey) : null;
        double caliberMm = releasingMount != null ? releasingMount.weapon().spec().caliberMm() : 0.0;
        bombEntity.setShooter(caliberMm, vehicle);
        world.method_8649(bombEntity);
        playWeaponFireSound(world, releasePos, releasingMount != null ? releasingMount.weapon().spec() : null);
    }

    /**
     * The sound key comes from WeaponSounds. The volume profile is read from the key's suffix
     * after "weapon.", so a key "weapon.mg" picks the mg profile (0.7, 1.3), while a key without
     * that prefix uses the spec type.
     */
    private static void playWeaponFireSound(class_3218 world, class_243 pos, WeaponSpec spec) {
        String type = spec != null ? spec.type() : "cannon";
        String key = WeaponSounds.keyFor(type, spec != null ? spec.soundFire() : null);
        class_3414 sound = WTMCSounds.get(key);
        String profileType = key.startsWith("weapon.") ? key.substring("weapon.".length()) : type;
        float[] volumePitch = fireVolumePitch(profileType);
        world.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, sound, class_3419.field_15248,
                volumePitch[0], volumePitch[1]);
    }

    /** Volume and pitch of the fire sound for a weapon type. */
    private static float[] fireVolumePitch(String type) {
        // A null type maps to "" and takes the default profile (1.2, 0.9). So does any type not
        // listed, such as a custom one.
        switch (type == null ? "" : type) {
            case "cannon":
                return new float[]{1.4F, 0.85F};
            case "autocannon":
                return new float[]{1.0F, 1.1F};
            case "mg":
                return new float[]{0.7F, 1.3F};
            case "rocket":
                return new float[]{1.1F, 0.9F};
            case "missile":
                return new float[]{1.1F, 0.85F};
            case "bomb":
                return new float[]{1.0F, 0.7F};
            default:
                return new float[]{1.2F, 0.9F};
        }
    }

    /**
     * Index -1 cycles and any other index picks one entry. An index out of range changes nothing,
     * and no error is shown.
     */
    private static void handleSwitchShell(class_3222 player, SwitchShellPayload payload) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) return;
        VehicleArmament armament = vehicle.getArmament();
        if (armament == null) return;
        List<String> types = armament.weaponTypes();
        int selected = vehicle.getSelectedWeaponGroup();
        String selectedGroupKey = selected >= 0 && selected < types.size() ? types.get(selected) : null;
        // In a missile group the choice is the missile type used by tickFiring to pick pylons, not
        // a shell on each weapon. The method returns after that choice.
        if (armament.isMissileGroup(selectedGroupKey)) {
            List<String> missileTypes = armament.munitionTypesOfGroup(selectedGroupKey);
            if (payload.index() == -1) {
                vehicle.cycleSelectedMissileType();
            } else if (payload.index() >= 0 && payload.index() < missileTypes.size()) {
                vehicle.setSelectedMissileType(missileTypes.get(payload.index()));
            }
            return;
        }
        // Every mount in the group is switched independently. Mounts with different shell lists
        // can end up on different shells for the same index.
        for (VehicleArmament.Mount mount : selectedGroupKey != null ? armament.mountsOfType(selectedGroupKey)
                : armament.mounts()) {
            Weapon weapon = mount.weapon();
            String before = weapon.ammo().selectedShell();
            if (payload.index() == -1) {
                weapon.ammo().selectNextShell();
            } else {
                // The index is a position in the iteration order of spec().shells(), so the number
                // keys follow that map's order.
                List<String> shellNames = List.copyOf(weapon.spec().shells().keySet());
                if (payload.index() >= 0 && payload.index() < shellNames.size()) {
                    weapon.ammo().selectShell(shellNames.get(payload.index()));
                }
            }
            String after = weapon.ammo().selectedShell();
            // A reload starts only when the selection really changed. Choosing the shell already
            // loaded, or an index that is out of range, keeps the weapon's state.
            if (after != null && !after.equals(before)) {
                weapon.beginReloadForShellSwitch();
                // Sustained-fire and bomb weapons still reload on a switch, but without the reload
                // sound.
                if (!weapon.spec().isSustainedFire() && !weapon.spec().isBomb()) {
                    playReloadSound(player.method_51469(), vehicle);
                }
            }
        }
    }

    private static void handleSwitchWeapon(class_3222 player, SwitchWeaponPayload payload) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) return;
        VehicleArmament armament = vehicle.getArmament();
        // With a single weapon group, number keys pick the shell instead.
        boolean singleGroup = armament == null || armament.weaponTypes().size() <= 1;
        if (singleGroup && payload.index() != -1) {
            handleSwitchShell(player, new SwitchShellPayload(payload.index()));
        } else if (payload.index() == -1) {
            vehicle.cycleSelectedWeaponGroup();
        } else {
            // The index goes to the vehicle unchecked here, and tickFiring treats an out-of-range
            // value as "all mounts".
            vehicle.setSelectedWeaponGroup(payload.index());
        }
    }

    /**
     * Only the driver can discharge smoke, and SmokeDischarger gets the player's world.
     */
    private static void handleSmoke(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) return;
        class_3218 world = player.method_51469();
        if (world != null) {
            SmokeDischarger.fire(world, vehicle);
        }
    }

    private static void handleLoadMissile(class_3222 player, LoadMissilePayload payload) {
        // The vehicle is found by entity ID, so the player does not need to be seated. The bound
        // 4096 is 64 squared, a 64-block radius. The load flag chooses between equip and unequip,
        // and a non-null result is an error text.
        if (player.method_51469().method_8469(payload.vehicleId()) instanceof VehicleEntity vehicle
                && !vehicle.isDestroyed() && !vehicle.isEditing() && !(player.method_5858(vehicle) > 4096.0)) {
            String error = payload.load() ? vehicle.equipMissile(player, payload.pylonNodeId(), payload.missilePartId())
                    : vehicle.unequipMissile(player, payload.pylonNodeId());
            if (error != null) {
                player.method_7353(class_2561.method_43470(error), true);
            }
        }
    }

    private static void handleLoadItem(class_3222 player, LoadItemPayload payload) {
        // These are the same gates as missile loading: a live vehicle that is not being edited,
        // within 64 blocks.
        if (!(player.method_51469().method_8469(payload.vehicleId()) instanceof VehicleEntity vehicle)
                || vehicle.isDestroyed() || vehicle.isEditing() || player.method_5858(vehicle) > 4096.0) {
            return;
        }
        // The requested count is clamped to 0..512, so a request for 1000 becomes 512 and -5
        // becomes 0.
        int requested = Math.max(0, Math.min(payload.count(), MAX_REQUESTED_ROUNDS));
        if (payload.smoke()) {
            int have = countInventory(player, s -> s.method_31574(WTMCItems.SMOKE_CHARGE));
            // The vehicle is offered at most what the player holds, and it returns how many it
            // accepted. Only that many items are taken. With 10 held, 6 requested and 4 accepted,
            // 4 charges are removed.
            int add = vehicle.addSmokeSalvos(Math.min(have, requested));
            if (add > 0) {
                consumeInventory(player, s -> s.method_31574(WTMCItems.SMOKE_CHARGE), add);
            }
            player.method_7353(class_2561.method_43470(add > 0
                    ? "[wtmc] \u767a\u7159\u7b52 +" + add + " (\u8a08 " + vehicle.getSmokeLeft() + ")"
                    : "[wtmc] \u642d\u8f09\u4e0d\u53ef (\u4e0a\u9650 12 / \u30a2\u30a4\u30c6\u30e0\u4e0d\u8db3 / \u767a\u7159\u7b52\u975e\u642d\u8f09\u8eca)"),
                    true);
        } else {
            // A shell item must match both the caliber and the shell name. The same predicate is
            // used for counting and for consuming, so they agree.
            Predicate<class_1799> match = s -> WTMCItems.matchesShell(s, payload.caliberMm(), payload.shellName());
            int have = countInventory(player, match);
            int want = Math.min(requested, have);
            // The vehicle is not called when the player holds no matching rounds. Items are
            // removed only after the vehicle reports how many rounds it took.
            int added = want > 0 ? vehicle.loadShellRounds(payload.caliberMm(), payload.shellName(), want) : 0;
            if (added > 0) {
                consumeInventory(player, match, added);
            }
            player.method_7353(class_2561.method_43470(added > 0
                    ? "[wtmc] " + (int) payload.caliberMm() + "mm " + payload.shellName() + " +" + added
                            + " \u642d\u8f09"
                    : "[wtmc] \u642d\u8f09\u4e0d\u53ef (\u30e9\u30c3\u30af\u6e80\u676f / \u5bfe\u5fdc\u7832\u306a\u3057 / \u30a2\u30a4\u30c6\u30e0\u4e0d\u8db3)"),
                    true);
        }
    }

    /**
     * This adds the stack sizes of every matching slot in the inventory.
     */
    private static int countInventory(class_3222 player, Predicate<class_1799> match) {
        int n = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (match.test(stack)) {
                n += stack.method_7947();
            }
        }
        return n;
    }

    /**
     * Matching stacks are drained in slot order until count is met. Callers pass at most the
     * amount countInventory found, so the loop normally finishes with left at 0.
     */
    private static void consumeInventory(class_3222 player, Predicate<class_1799> match, int count) {
        int left = count;
        for (int i = 0; i < player.method_31548().method_5439() && left > 0; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (match.test(stack)) {
                int take = Math.min(left, stack.method_7947());
                stack.method_7934(take);
                left -= take;
            }
        }
    }

    /** Releases one bomb from the first bomb mount of the selected group that can fire. */
    private static void handleBombRelease(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null || vehicle.isDestroyed() || vehicle.isGunneryDisabled()) return;
        VehicleArmament armament = vehicle.getArmament();
        if (armament == null) return;
        List<String> types = armament.weaponTypes();
        int selected = vehicle.getSelectedWeaponGroup();
        // The group is selected by the same rule as in tickFiring, where an out-of-range index
        // means all mounts. Non-bomb mounts are skipped, and the method returns after the first
        // bomb that fires.
        for (VehicleArmament.Mount mount : selected >= 0 && selected < types.size()
                ? armament.mountsOfType(types.get(selected)) : armament.mounts()) {
            if (mount.weapon().spec().isBomb()) {
                // The pylon node key is fixed when the lambda is created, so the bomb drops from
                // the mount that actually fired.
                FireHandler fireHandler = (shell, dispersionMoa) -> spawnBomb(vehicle, mount.nodeKey(), shell);
                if (mount.weapon().tryFire(fireHandler)) {
                    return;
                }
            }
        }
    }

    private static void handleLockToggle(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null || vehicle.isDestroyed() || vehicle.isGunneryDisabled()
                || !(vehicle.method_73183() instanceof class_3218 world)) {
            return;
        }
        // Vehicles that cannot acquire a lock get this notice, and their lock state is left as it
        // was.
        if (!vehicle.canAcquireMissileLock()) {
            player.method_7353(class_2561.method_43470("[WTMC] RADAR / MISSILE SEEKER NOT AVAILABLE"), true);
            return;
        }
        LockManager.State before = vehicle.getLockState();
        vehicle.toggleLock(world);
        LockManager.State after = vehicle.getLockState();
        String feedback;
        // The feedback compares the lock state before and after the toggle. Ending in ACQUIRING
        // means a target was found. Otherwise, a previous state other than NONE means the lock was
        // dropped, and NONE to NONE means nothing was in the search area.
        if (after == LockManager.State.ACQUIRING) {
            feedback = "[WTMC] MISSILE: TARGET ACQUIRED - TRACKING";
        } else if (before != LockManager.State.NONE) {
            feedback = "[WTMC] MISSILE: LOCK RELEASED";
        } else {
            feedback = "[WTMC] MISSILE: NO TARGET (FRONT +/-30 DEG, 192m)";
        }
        player.method_7353(class_2561.method_43470(feedback), true);
    }

    /**
     * Extinguishing and repair both go only to the vehicle the player drives, and the player is
     * passed along.
     */
    private static void handleExtinguish(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle != null) {
            vehicle.extinguish(player);
        }
    }

    private static void handleRepair(class_3222 player, RepairPayload payload) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle != null) {
            // The held flag is forwarded on every change, so the vehicle sees both the press and
            // the release.
            vehicle.setRepairKeyHeld(player, payload.holding());
        }
    }

    /** The live, non-editing vehicle whose driver seat this player occupies, or null. */
    private static VehicleEntity drivenVehicleOf(class_3222 player) {
        // Seat index 0 is taken as the driver seat. The UUID check below also requires the vehicle
        // to name this player as its driver, so both must agree.
        if (!(player.method_5854() instanceof SeatEntity seat) || seat.getSeatIndex() != 0) return null;
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || !vehicle.method_5805() || vehicle.isEditing()) return null;
        return vehicle.getDriver() instanceof class_3222 driver
                && driver.method_5667().equals(player.method_5667()) ? vehicle : null;
    }

    /**
     * This drops the main-fire, MG-fire and missile-latch state for one player. Without it, a held
     * input stays true and tickFiring keeps firing for that UUID while the player is online and
     * driving.
     */
    public static void clearFiringState(UUID playerId) {
        firingState.remove(playerId);
        mgFiringState.remove(playerId);
        missileTriggerLatched.remove(playerId);
    }

    /**
     * The part to attach comes from the session's selection, set by handlePick, not from the
     * packet. The packet names only the parent node to attach to.
     */
    private static void handleAttach(class_3222 player, EditAttachPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        String partId = session.selectedPartId();
        if (partId == null) {
            player.method_7353(class_2561.method_43470("[wtmc] No part selected. Use /wtmc edit pick <partId> first."),
                    false);
            return;
        }
        BlueprintEditor editor = session.editor();
        // An empty issue list means the editor applied the change. Any issue means it was refused
        // and is reported line by line.
        List<ValidationIssue> issues = editor.attach(payload.parentNodeKey(), payload.parentNodeId(), partId);
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot attach '" + partId + "'", issues);
        } else {
            // The session is resynced only after a change succeeds, so refused edits send nothing
            // to the client.
            session.resync();
            player.method_7353(class_2561.method_43470("[wtmc] Attached '" + partId + "' at "
                    + payload.parentNodeKey() + "/" + payload.parentNodeId() + "."), true);
        }
    }

    private static void handleDetach(class_3222 player, EditDetachPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        // The editor validates the detach and returns its problems, and the node key is reported
        // back as sent.
        List<ValidationIssue> issues = session.editor().detach(payload.nodeKey());
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot detach '" + payload.nodeKey() + "'", issues);
        } else {
            session.resync();
            player.method_7353(class_2561.method_43470("[wtmc] Detached '" + payload.nodeKey() + "'."), true);
        }
    }

    private static void handleBelt(class_3222 player, EditBeltPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        // The belt wraps the listed wheel nodes, and its size in the message is the number of keys
        // sent.
        List<ValidationIssue> issues = session.editor().addBelt(payload.nodeKeys());
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot make belt", issues);
        } else {
            session.resync();
            player.method_7353(class_2561.method_43470("[wtmc] Made belt wrapping " + payload.nodeKeys().size()
                    + " wheel(s)."), true);
        }
    }

    private static void handleRemoveBelt(class_3222 player, EditRemoveBeltPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        // Belts are named by index, and the editor decides whether that index exists.
        List<ValidationIssue> issues = session.editor().removeBelt(payload.index());
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot remove belt " + payload.index(), issues);
        } else {
            session.resync();
            player.method_7353(class_2561.method_43470("[wtmc] Removed belt " + payload.index() + "."), true);
        }
    }

    public static void handleUndo(class_3222 player) {
        EditSession session = requireSession(player);
        if (session == null) return;
        // undo returns false when there is no history. In that case nothing is resynced and the
        // player is told in chat.
        boolean undone = session.editor().undo();
        if (!undone) {
            player.method_7353(class_2561.method_43470("[wtmc] Nothing to undo."), false);
        } else {
            session.resync();
            player.method_7353(class_2561.method_43470("[wtmc] Undid last operation."), true);
        }
    }

    /**
     * This is public so it can also be called directly with a built payload. A null or empty part
     * ID is not an error: it clears the selection on both sides.
     */
    public static void handlePick(class_3222 player, EditPickPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        String partId = payload.partId();
        if (partId == null || partId.isEmpty()) {
            // An empty pick clears the selection.
            session.setSelectedPartId(null);
            ServerPlayNetworking.send(player, EditSelectionSyncPayload.cleared());
            return;
        }
        PartDef def = session.registry().resolve(partId);
        if (def == null) {
            player.method_7353(class_2561.method_43470("[wtmc] Unknown part id: " + partId), false);
            return;
        }
        // Module-category parts are rejected here, because modules are fitted through
        // handleModule, not attached.
        if (PartDef.isModuleCategory(def.category())) {
            player.method_7353(class_2561.method_43469("commands.wtmc.pick.module_category", partId), false);
            return;
        }
        String mountType = null;
        // The first node with ID "mount" decides the mount type sent to the client. A part without
        // one can never be attached, so it is refused.
        for (PartDef.Node node : def.nodes()) {
            if ("mount".equals(node.id())) {
                mountType = node.type();
                break;
            }
        }
        if (mountType == null) {
            player.method_7353(class_2561.method_43470("[wtmc] Part '" + partId
                    + "' has no 'mount' node so it cannot be attached to anything."), false);
            return;
        }
        session.setSelectedPartId(partId);
        player.method_7353(class_2561.method_43470("[wtmc] Selected: " + partId + " (mount: " + mountType + ")"),
                false);
        // The client gets the part and its mount type, and the later attach request only names a
        // parent node.
        ServerPlayNetworking.send(player, new EditSelectionSyncPayload(partId, mountType));
    }

    /**
     * The slot key is "nodeKey/slotId". A null or empty module ID removes the module, and the load
     * list is then ignored.
     */
    private static void handleModule(class_3222 player, EditModulePayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        String slotKey = payload.nodeKey() + "/" + payload.slotId();
        boolean removing = payload.moduleId() == null || payload.moduleId().isEmpty();
        List<String> load = null;
        if (!removing && payload.loadCsv() != null && !payload.loadCsv().isBlank()) {
            // Comma-separated load list; "name*count" expands to count copies of name.
            List<String> expanded = new ArrayList<>();
            // Tokens are split on commas, with the spaces around them trimmed. "AP*3, HE" expands
            // to [AP, AP, AP, HE]. "AP*x" fails to parse and is kept as written, and "*3" has its
            // star at index 0, so it is kept as well.
            for (String token : payload.loadCsv().split("\\s*,\\s*")) {
                int star = token.indexOf('*');
                if (star > 0) {
                    try {
                        int count = Integer.parseInt(token.substring(star + 1).trim());
                        String name = token.substring(0, star).trim();
                        // The cap of 512 applies to the whole expanded list, so once it is
                        // reached, further star tokens add nothing. Tokens without a star are
                        // still appended, and a negative count adds no copies.
                        for (int i = 0; i < Math.max(0, count) && expanded.size() < MAX_REQUESTED_ROUNDS; i++) {
                            expanded.add(name);
                        }
                        continue;
                    } catch (NumberFormatException e) {
                        // not a valid count: keep the token as written
                    }
                }
                expanded.add(token);
            }
            load = expanded;
        }
        List<ValidationIssue> issues = session.editor().setModule(slotKey, removing ? null : payload.moduleId(), load);
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot fit module at '" + slotKey + "'", issues);
        } else {
            session.resync();
            if (removing) {
                player.method_7353(class_2561.method_43470("[wtmc] Removed module at '" + slotKey + "'."), true);
            } else {
                player.method_7353(class_2561.method_43470("[wtmc] Fitted '" + payload.moduleId() + "' at '"
                        + slotKey + "'."), true);
            }
        }
    }

    /**
     * Import needs no existing session. It starts one when there is none, and otherwise it
     * replaces the design in the current one.
     */
    private static void handleImport(class_3222 player, EditImportPayload payload) {
        Blueprint imported;
        try {
            imported = BlueprintIO.fromShareCode(payload.code());
        } catch (IOException e) {
            player.method_7353(class_2561.method_43470("[wtmc] Failed to decode share code: " + e.getMessage()),
                    false);
            return;
        }
        // A design whose root is null, or missing from its parts, is refused before any session is
        // touched.
        if (imported.root() == null || !imported.parts().containsKey(imported.root())) {
            player.method_7353(class_2561.method_43470("[wtmc] Imported design has no valid root part."), false);
            return;
        }
        UUID playerId = player.method_5667();
        EditSession existing = EditSessionManager.get(playerId);
        if (existing == null) {
            class_3218 world = player.method_51469();
            // A new session spawns its vehicle 5 blocks in front of the player, turned to the
            // player's yaw, and takes over the imported meta.
            class_243 spawnPos = WTMCCommands.frontOfPlayer(player, 5.0);
            BlueprintEditor editor = BlueprintEditor.forExisting(imported, WTMCMod.partRegistry());
            EditSession session = EditSession.start(playerId, editor, WTMCMod.partRegistry(), world, spawnPos,
                    player.method_36454());
            session.adoptMeta(imported.meta());
            EditSessionManager.start(playerId, session);
            player.method_7353(class_2561.method_43470("[wtmc] Imported design into a new edit session."), true);
        } else {
            // This goes through the editor, which is why the message offers undo to restore the
            // previous design.
            existing.editor().replaceAll(imported);
            existing.adoptMeta(imported.meta());
            player.method_7353(class_2561.method_43470("[wtmc] Replaced current edit session with the imported design (use /wtmc edit undo to revert)."),
                    true);
        }
    }

    private static void handleNodeAdjustModeToggle(class_3222 player) {
        EditSession session = requireSession(player);
        if (session == null) return;
        // Each packet flips the mode. The shared-part warning is shown only the first time it is
        // enabled in a session.
        boolean enabling = !session.isNodeAdjustMode();
        if (enabling && !session.nodeAdjustWarningAlreadyShown()) {
            player.method_7353(class_2561.method_43470("[wtmc] Node-adjust mode: node positions you change here affect EVERY vehicle that uses this pack's part, not just this one. Use /wtmc edit savenode to write changes to disk, or exit without saving to discard them."),
                    false);
            session.markNodeAdjustWarningShown();
        }
        session.setNodeAdjustMode(enabling);
        player.method_7353(class_2561.method_43470("[wtmc] Node-adjust mode: " + (enabling ? "ON" : "OFF") + "."),
                true);
        ServerPlayNetworking.send(player, new NodeAdjustModeSyncPayload(enabling));
        // Turning adjust mode off also tells the client that remove mode is off, since node
        // removal also requires adjust mode.
        if (!enabling) {
            ServerPlayNetworking.send(player, new NodeRemoveModeSyncPayload(false));
        }
    }

    private static void handleNodeAdjust(class_3222 player, NodeAdjustPayload payload) {
        EditSession session = requireSession(player);
        if (session != null && session.isNodeAdjustMode()) {
            // The packet carries an offset (dx, dy, dz) for the named node, not an absolute
            // position.
            session.adjustNode(payload.blueprintNodeKey(), payload.nodeId(), payload.dx(), payload.dy(), payload.dz());
        }
    }

    private static void handleNodeAdjustSelect(class_3222 player, NodeAdjustSelectPayload payload) {
        EditSession session = requireSession(player);
        if (session != null && session.isNodeAdjustMode()) {
            String key = payload.blueprintNodeKey();
            // An empty key clears the selected node, just as null does.
            session.setSelectedNodeKey(key != null && !key.isEmpty() ? key : null);
        }
    }

    private static void handleNodeRemove(class_3222 player, NodeRemovePayload payload) {
        EditSession session = requireSession(player);
        // Removal needs a session, adjust mode and remove mode, and the packet is dropped silently
        // if any of them is missing.
        if (session == null || !session.isNodeAdjustMode() || !session.isNodeRemoveMode()) return;
        EditSession.RemoveNodeResult result = session.removeNodeAt(payload.blueprintNodeKey(), payload.nodeId());
        // Each known result sends its own message. Any other result is ignored without feedback.
        switch (result) {
            case REMOVED:
                player.method_7353(class_2561.method_43470("[wtmc] \u30ce\u30fc\u30c9 '" + payload.nodeId()
                        + "' \u3092\u524a\u9664\u3057\u307e\u3057\u305f (\u4fdd\u5b58\u524d\u306a\u3089 addnode \u3067\u5fa9\u5143\u3001\u307e\u305f\u306f\u30bb\u30c3\u30b7\u30e7\u30f3\u7d42\u4e86\u3067\u53d6\u6d88)\u3002"),
                        true);
                break;
            case MOUNT_PROTECTED:
                player.method_7353(class_2561.method_43470("[wtmc] mount \u30ce\u30fc\u30c9\u306f\u524a\u9664\u3067\u304d\u307e\u305b\u3093 (\u30d1\u30fc\u30c4\u306e\u53d6\u4ed8\u811a\u306f\u5fc5\u9808\u3067\u3059)\u3002"),
                        true);
                break;
            case IN_USE:
                player.method_7353(class_2561.method_43470("[wtmc] \u3053\u306e\u30ce\u30fc\u30c9\u306f\u4ed6\u306e\u30d1\u30fc\u30c4\u304c\u63a5\u7d9a\u4e2d\u306e\u305f\u3081\u524a\u9664\u3067\u304d\u307e\u305b\u3093 (\u5148\u306b detach \u3057\u3066\u304f\u3060\u3055\u3044)\u3002"),
                        true);
                break;
            case NOT_FOUND:
                player.method_7353(class_2561.method_43470("[wtmc] \u30ce\u30fc\u30c9 '" + payload.nodeId()
                        + "' \u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002"), true);
                break;
            default:
                break;
        }
    }

    private static void handleNodeEdit(class_3222 player, NodeEditPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) return;
        // The node's direction arrives as yaw and pitch angles and is turned into a direction
        // vector by NodeDirAngles, while the position is sent as absolute coordinates.
        double[] dir = NodeDirAngles.toDir(payload.dirYawDeg(), payload.dirPitchDeg());
        boolean applied = session.editNode(payload.blueprintNodeKey(), payload.nodeId(),
                new double[]{payload.px(), payload.py(), payload.pz()}, dir);
        if (!applied) {
            player.method_7353(class_2561.method_43470("[wtmc] \u30ce\u30fc\u30c9 '" + payload.nodeId()
                    + "' \u306e\u7de8\u96c6\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002"), false);
        }
    }

    /** The player's edit session if it exists and its entity is alive, else null. */
    public static EditSession requireSession(class_3222 player) {
        // Only the session's entity is checked for being alive. A session whose vehicle is gone or
        // dead stays registered, but its edit packets are ignored.
        UUID playerId = player.method_5667();
        EditSession session = EditSessionManager.get(playerId);
        if (session == null) {
            WTMCMod.LOGGER.debug("[wtmc] edit packet from {} ignored: no active session", playerId);
            return null;
        }
        VehicleEntity vehicle = session.vehicle();
        if (vehicle != null && vehicle.method_5805()) {
            return session;
        }
        WTMCMod.LOGGER.debug("[wtmc] edit packet from {} ignored: session entity missing/dead", playerId);
        return null;
    }

    /**
     * The message starts with a count line, followed by one line per issue using the issue's
     * string form.
     */
    private static void reportIssues(class_3222 player, String prefix, List<ValidationIssue> issues) {
        player.method_7353(class_2561.method_43470("[wtmc] " + prefix + ": " + issues.size() + " issue(s):"), false);
        for (ValidationIssue issue : issues) {
            player.method_7353(class_2561.method_43470("  " + issue), false);
        }
    }
}
