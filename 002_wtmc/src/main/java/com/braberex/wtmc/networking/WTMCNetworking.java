/*
 * Server-side network handling for vehicles and the blueprint editor. registerCommon declares
 * every payload type with its direction, and registerServerReceivers binds each client-to-server
 * payload to a handler that is deferred through execute rather than run inside the receiver
 * callback. Trigger payloads only record per-player state in firingState and mgFiringState;
 * tickFiring, called once per server tick, reads that state, tries each weapon mount and turns
 * each successful shot into a ShellEntity through spawnShell, while bomb releases go through
 * spawnBomb. Other vehicle handlers find the player's vehicle with drivenVehicleOf and forward to
 * VehicleEntity. Editor handlers go through requireSession, apply a BlueprintEditor or EditSession
 * change, resync on success and report validation issues otherwise.
 */
package com.braberex.wtmc.networking;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.WTMCSounds;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintEditor;
import com.braberex.wtmc.blueprint.BlueprintIO;
import com.braberex.wtmc.combat.CombatEffects;
import com.braberex.wtmc.combat.FireHandler;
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
import java.util.List;
import java.util.Map;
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
 * Holds only static state: the three maps below are keyed by player UUID, written by the packet
 * handlers and read by the per-tick firing loop, and clearFiringState is the only place trigger
 * entries are removed.
 */
public final class WTMCNetworking {

    /** Per-player latest {@link FirePayload} state, read each tick by {@link #tickFiring}. */
    private static final java.util.Map<UUID, Boolean> firingState =
            new java.util.HashMap<>();

    /** Same idea, for the machine-gun trigger. */
    private static final java.util.Map<UUID, Boolean> mgFiringState =
            new java.util.HashMap<>();

    /** Last tick a "trigger held but nothing fired" diagnostic was logged per player,
     *  so the log gets at most one such line per player per ~10 s. */
    private static final java.util.Map<UUID, Long> lastFireDiagnosticTick =
            new java.util.HashMap<>();
    /**
     * Compared against logFireDiagnosticOnce's tick estimate of wall-clock milliseconds divided by
     * 50, so 200 ticks is 10,000 ms.
     */
    private static final long FIRE_DIAGNOSTIC_COOLDOWN_TICKS = 200L; // ~10 s

    /** Most entries a module load list may expand to, matching the per-request load cap. */
    private static final int MAX_MODULE_LOAD_ENTRIES = 512;

    /**
     * All members are static; the class is never instantiated.
     */
    private WTMCNetworking() {}

    /**
     * Register all payload types and their codecs.
     */
    public static void registerCommon() {
        // Edit-session payloads: client to server
        PayloadTypeRegistry.playC2S().register(EditAttachPayload.ID, EditAttachPayload.CODEC);
        // The registry chosen per payload must match the direction it travels: C2S types here get
        // a receiver in registerServerReceivers, while S2C types are ones the server sends, as
        // handlePick and handleNodeAdjustModeToggle do. A type missing from this method cannot be
        // received or sent, so registerCommon has to run before the receivers are bound.
        PayloadTypeRegistry.playC2S().register(EditDetachPayload.ID, EditDetachPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditUndoPayload.ID, EditUndoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditPickPayload.ID, EditPickPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditModulePayload.ID, EditModulePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditImportPayload.ID, EditImportPayload.CODEC);
        // S to C
        PayloadTypeRegistry.playS2C().register(EditSelectionSyncPayload.ID, EditSelectionSyncPayload.CODEC);

        // Vehicle drive input (client to server)
        PayloadTypeRegistry.playC2S().register(PacketCtrlVehicle.ID, PacketCtrlVehicle.CODEC);

        // Weapons and other vehicle controls
        PayloadTypeRegistry.playC2S().register(FirePayload.ID, FirePayload.CODEC);
        // The machine-gun trigger has its own payload type so its held state lives in
        // mgFiringState, independent of the main trigger.
        PayloadTypeRegistry.playC2S().register(MgFirePayload.ID, MgFirePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SwitchShellPayload.ID, SwitchShellPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SwitchWeaponPayload.ID, SwitchWeaponPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BombReleasePayload.ID, BombReleasePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SmokePayload.ID, SmokePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LoadItemPayload.ID, LoadItemPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(GearTogglePayload.ID, GearTogglePayload.CODEC);
        // Server-to-client type; no receiver for it is bound on this side.
        PayloadTypeRegistry.playS2C().register(OpenLoadUiPayload.ID,
                OpenLoadUiPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LockTogglePayload.ID,
                LockTogglePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HitMarkerPayload.ID,
                HitMarkerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ExtinguishPayload.ID,
                ExtinguishPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RepairPayload.ID,
                RepairPayload.CODEC);

        // Node-adjust edit mode.
        PayloadTypeRegistry.playC2S().register(NodeAdjustModeTogglePayload.ID,
                NodeAdjustModeTogglePayload.CODEC);
        // The server's reply to NodeAdjustModeTogglePayload, carrying the mode it actually set.
        PayloadTypeRegistry.playS2C().register(NodeAdjustModeSyncPayload.ID,
                NodeAdjustModeSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeAdjustPayload.ID,
                NodeAdjustPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeAdjustSelectPayload.ID,
                NodeAdjustSelectPayload.CODEC);

        // addnode/removenode/editnode.
        PayloadTypeRegistry.playS2C().register(NodeAddedSyncPayload.ID,
                NodeAddedSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeRemovePayload.ID,
                NodeRemovePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NodeEditPayload.ID,
                NodeEditPayload.CODEC);
        // Sent with false by handleNodeAdjustModeToggle when adjust mode is turned off.
        PayloadTypeRegistry.playS2C().register(NodeRemoveModeSyncPayload.ID,
                NodeRemoveModeSyncPayload.CODEC);

        // Belt add/remove in the editor.
        PayloadTypeRegistry.playC2S().register(EditBeltPayload.ID,
                EditBeltPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditRemoveBeltPayload.ID,
                EditRemoveBeltPayload.CODEC);

        // Battle status (server to client).
        PayloadTypeRegistry.playS2C().register(BattleStatusPayload.ID,
                BattleStatusPayload.CODEC);
    }

    /** Register the server-side receivers. Every handler runs on the server thread. */
    public static void registerServerReceivers() {
        // Each receiver reads the player from the context and passes a lambda to execute(...)
        // instead of handling the payload inline, which is what the Javadoc above relies on for
        // server-thread handling; the payload is captured by the lambda and used when it runs.
        ServerPlayNetworking.registerGlobalReceiver(EditAttachPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleAttach(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(EditDetachPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleDetach(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(EditUndoPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleUndo(player));
        });
        ServerPlayNetworking.registerGlobalReceiver(EditPickPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handlePick(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(EditModulePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleModule(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(EditImportPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleImport(player, payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(PacketCtrlVehicle.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleCtrlVehicle(player, payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(FirePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleFire(player, payload));
        });

        // No handler method here: the machine-gun state is stored directly, and the last packet
        // received wins until a newer one or clearFiringState replaces it; tickMgFiring reads it
        // each tick.
        ServerPlayNetworking.registerGlobalReceiver(MgFirePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    mgFiringState.put(player.method_5667(), payload.firing()));
        });

        ServerPlayNetworking.registerGlobalReceiver(SwitchShellPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleSwitchShell(player, payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(SwitchWeaponPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleSwitchWeapon(player, payload));
        });

        ServerPlayNetworking.registerGlobalReceiver(BombReleasePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleBombRelease(player));
        });

        ServerPlayNetworking.registerGlobalReceiver(SmokePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleSmoke(player));
        });

        ServerPlayNetworking.registerGlobalReceiver(LoadItemPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleLoadItem(player, payload));
        });

        // Manual gear shift for the vehicle the player is driving; the vehicle's
        // result message, if any, goes to the action bar.
        ServerPlayNetworking.registerGlobalReceiver(GearTogglePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() -> {
                // A player who is not driving (wrong seat, dead or editing vehicle) is ignored
                // without a message.
                VehicleEntity vehicle = drivenVehicleOf(player);
                if (vehicle == null) {
                    return;
                }
                // A null result means the vehicle has nothing to report, so no action-bar text is
                // sent.
                String result = vehicle.toggleGearManual();
                if (result != null) {
                    player.method_7353(class_2561.method_43470(result), true);
                }
            });
        });

        // Lock-on toggle for the driven vehicle.
        ServerPlayNetworking.registerGlobalReceiver(LockTogglePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleLockToggle(player));
        });

        // Fire extinguisher of the driven vehicle.
        ServerPlayNetworking.registerGlobalReceiver(ExtinguishPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleExtinguish(player));
        });

        // Repair key held/released.
        ServerPlayNetworking.registerGlobalReceiver(RepairPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleRepair(player, payload));
        });

        // Toggle node-adjust edit mode; the new state is synced back to the client.
        ServerPlayNetworking.registerGlobalReceiver(NodeAdjustModeTogglePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleNodeAdjustModeToggle(player));
        });

        // Nudge of a node position (only while adjust mode is on).
        ServerPlayNetworking.registerGlobalReceiver(NodeAdjustPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleNodeAdjust(player, payload));
        });

        // Select (or clear, when blueprintNodeKey is empty) the part that node nudges target.
        ServerPlayNetworking.registerGlobalReceiver(NodeAdjustSelectPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleNodeAdjustSelect(player, payload));
        });

        // Remove a node (only while both adjust and remove mode are on).
        ServerPlayNetworking.registerGlobalReceiver(NodeRemovePayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleNodeRemove(player, payload));
        });

        // Set a node's position and direction.
        ServerPlayNetworking.registerGlobalReceiver(NodeEditPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleNodeEdit(player, payload));
        });

        // Wrap a set of wheel nodes into one belt.
        ServerPlayNetworking.registerGlobalReceiver(EditBeltPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleBelt(player, payload));
        });

        // Remove a belt by index.
        ServerPlayNetworking.registerGlobalReceiver(EditRemoveBeltPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            player.method_51469().method_8503().execute(() ->
                    handleRemoveBelt(player, payload));
        });

        // Logged once, after every receiver above is bound.
        WTMCMod.LOGGER.info("[wtmc] Networking: registered edit-session codecs + receivers.");
    }

    /**
     * Copies the driver's client-side state onto the vehicle. Unlike drivenVehicleOf this accepts
     * any SeatEntity of the vehicle, but the driver check that follows still requires the sender
     * to be the vehicle's driver.
     */
    private static void handleCtrlVehicle(class_3222 player, PacketCtrlVehicle payload) {
        class_1297 ridden = player.method_5854();
        VehicleEntity vehicle = null;
        if (ridden instanceof SeatEntity seat) {
            vehicle = seat.getParentVehicle();
        }
        // Input is dropped for a missing or dead vehicle and while it is being edited, so an edit
        // session cannot be moved by drive packets.
        if (vehicle == null || !vehicle.method_5805() || vehicle.isEditing()) {
            return;
        }
        // The pattern match fails for a non-player driver or no driver, so only the driving
        // player's packets reach applyClientState.
        if (!(vehicle.getDriver() instanceof class_3222 driver)
                || !driver.method_5667().equals(player.method_5667())) {
            return;
        }
        // Ignore client positions more than 250 blocks away from the server's.
        double distSq = vehicle.method_5649(
                payload.posX(), payload.posY(), payload.posZ());
        // 62,500 is 250 squared, compared with the squared distance so no square root is needed: a
        // reported position 200 blocks away gives 40,000 and is accepted, one 260 blocks away
        // gives 67,600 and the whole packet, including aim and throttle values, is dropped.
        if (distSq > 62_500.0) { return; }
        // All reported fields are applied together in one call; no individual field is
        // range-checked here.
        vehicle.applyClientState(
                payload.posX(), payload.posY(), payload.posZ(),
                payload.yaw(), payload.pitch(), payload.speed(), payload.steer(),
                payload.turretYaw(), payload.gunPitch(), payload.roll(),
                payload.throttleOrCollective(), payload.rotorSpinDegPerTick(),
                payload.stalled());
    }

    /**
     * Only records the trigger state; the shots themselves happen in tickFiring, so a held trigger
     * keeps firing every tick the weapon allows without one packet per shot.
     */
    private static void handleFire(class_3222 player, FirePayload payload) {
        firingState.put(player.method_5667(), payload.firing());
    }

    /**
     * Called once per server tick. Runs the machine-gun trigger, then, for every
     * player holding the fire trigger while driving a vehicle, tries to fire each
     * mount of the selected weapon group (all mounts if none is selected) and
     * spawns a {@link ShellEntity} per successful shot.
     */
    public static void tickFiring(MinecraftServer server) {
        // The machine-gun trigger is processed first, before the main-trigger early exit below, so
        // machine guns still fire when no player has ever sent a FirePayload.
        tickMgFiring(server);
        if (firingState.isEmpty()) { return; }
        for (java.util.Map.Entry<UUID, Boolean> e : firingState.entrySet()) {
            // Released triggers stay in the map with false and are skipped here; the entry is only
            // removed by clearFiringState.
            if (!Boolean.TRUE.equals(e.getValue())) { continue; }
            // A UUID whose player is no longer on the player list resolves to null and is skipped,
            // leaving its entry in place.
            class_3222 player = server.method_3760().method_14602(e.getKey());
            if (player == null) { continue; }
            VehicleEntity vehicle = drivenVehicleOf(player);
            // Destroyed or gunnery-disabled vehicles silently do nothing, without a diagnostic or
            // message.
            if (vehicle == null || vehicle.isDestroyed() || vehicle.isGunneryDisabled()) {
                continue;
            }
            VehicleArmament armament = vehicle.getArmament();
            if (armament == null) {
                logFireDiagnosticOnce(player.method_5667(),
                        "armament is null (tickArmament has not run for this vehicle "
                                + "yet, or the vehicle has no blueprint)");
                continue;
            }
            // A blueprint whose gun and ammo parts did not resolve can end up with an armament but
            // zero mounts, which is logged rather than shown to the player.
            if (armament.gunCount() == 0) {
                logFireDiagnosticOnce(player.method_5667(),
                        "armament has zero gun mounts -- if this blueprint is SUPPOSED "
                                + "to carry weapons, check the server log's own "
                                + "'[wtmc] Loaded N pack(s), M part(s)' startup line: a "
                                + "gun/ammo part id referenced by the blueprint but missing "
                                + "from every loaded pack (under <gameDir>/wtmc/packs/) "
                                + "resolves to null and is silently skipped, per "
                                + "VehicleArmament.build's Javadoc");
                continue;
            }
            List<String> types = armament.weaponTypes();
            int selected = vehicle.getSelectedWeaponGroup();
            // The selected group index picks one weapon type; any index outside the type list,
            // such as -1 or an index left over after the armament changed, falls back to every
            // mount. For types [cannon, mg], selected 1 fires only the mg mounts and selected 5
            // fires all of them.
            List<VehicleArmament.Mount> firingMounts = (selected >= 0 && selected < types.size())
                    ? armament.mountsOfType(types.get(selected))
                    : armament.mounts();
            // Hull part of the blueprint root, resolved once per vehicle for the aim gate.
            PartDef gateHullDef = null;
            // The hull definition is resolved once per player per tick and shared by every mount's
            // aim check; it stays null when there is no blueprint or the root entry is missing,
            // and is passed to isOnTarget as is.
            Blueprint gateBp = vehicle.getBlueprint();
            if (gateBp != null) {
                Blueprint.PartEntry gateRoot = gateBp.parts().get(gateBp.root());
                gateHullDef = (gateRoot == null) ? null : WTMCMod.partRegistry().resolve(gateRoot.part());
            }
            int blockedByAim = 0;
            boolean anyFired = false;
            for (VehicleArmament.Mount mount : firingMounts) {
                // The server decides whether the mount is on target, whatever the client shows.
                if (!com.braberex.wtmc.combat.MountAimGate.isOnTarget(
                        vehicle, gateHullDef, mount.muzzleGroup())) {
                    // Counted so the player can be told when every mount is still traversing or
                    // outside its firing arc.
                    blockedByAim++;
                    continue;
                }
                // Missiles only launch while a target is locked.
                if (mount.weapon().spec().isMissile() && !vehicle.isMissileLocked()) {
                    // An unlocked missile mount is neither counted as blocked by aim nor as fired,
                    // which later lets the unlock message be chosen.
                    continue;
                }
                // tryFire calls this handler back with the shell to fire when the shot is taken;
                // the dispersion value is ignored here.
                FireHandler handler = (shell, dispersionMoa) ->
                        spawnShell(vehicle, mount, shell);
                if (mount.weapon().tryFire(handler)) { anyFired = true; }
            }
            // Give the player feedback when the trigger is held but nothing fired.
            if (!anyFired && !firingMounts.isEmpty()) {
                // Each mount is checked again to pick the feedback reason; a weapon that is
                // reloading or cycling is not IDLE and so never counts as out of ammo.
                boolean outOfAmmo = false;
                boolean missileUnlocked = false;
                for (VehicleArmament.Mount mount : firingMounts) {
                    Weapon w = mount.weapon();
                    if (w.spec().isMissile() && !vehicle.isMissileLocked()) { missileUnlocked = true; continue; }
                    if (w.state() == Weapon.State.IDLE
                            && (w.selectedShell() == null || w.ammo().selectedRemaining() <= 0)) {
                        outOfAmmo = true;
                        // The cooldown is per player rather than per message, so with two empty
                        // mounts only the first one's line is logged in a given 10 s window.
                        logFireDiagnosticOnce(player.method_5667(),
                                "mount " + mount.nodeKey() + " (" + w.spec().type()
                                        + ") is IDLE but out of ammo for its selected shell '"
                                        + w.selectedShell() + "' ("
                                        + w.ammo().totalRemaining()
                                        + " round(s) total remain across all shell types "
                                        + "on this mount)");
                    }
                }
                // Messages are chosen by priority: aim blocking only when every mount was blocked,
                // otherwise out of ammo, otherwise missing lock. With two mounts, one blocked by
                // aim and one empty, blockedByAim is 1 of 2, so the out-of-ammo message is shown.
                if (blockedByAim == firingMounts.size()) {
                    player.method_7353(class_2561.method_43470(
                            "[wtmc] 旋回中 / 射界外 — 砲が照準に達していません"), true);
                } else if (outOfAmmo) {
                    player.method_7353(class_2561.method_43470(
                            "[wtmc] 弾切れ (数字キーで武器切替 / R で弾種)"), true);
                } else if (missileUnlocked) {
                    player.method_7353(class_2561.method_43470(
                            "[wtmc] 未ロック — F で目標をロックしてください"), true);
                }
            }
        }
    }

    /**
     * Machine-gun trigger: fires every "mg" mount of the driven vehicle while held,
     * with each mount's currently selected shell.
     */
    private static void tickMgFiring(MinecraftServer server) {
        // Same early exit and lookup pattern as tickFiring, run once per tick from there.
        if (mgFiringState.isEmpty()) { return; }
        for (java.util.Map.Entry<UUID, Boolean> e : mgFiringState.entrySet()) {
            if (!Boolean.TRUE.equals(e.getValue())) { continue; }
            class_3222 player = server.method_3760().method_14602(e.getKey());
            if (player == null) { continue; }
            VehicleEntity vehicle = drivenVehicleOf(player);
            if (vehicle == null || vehicle.isDestroyed() || vehicle.isGunneryDisabled()) {
                continue;
            }
            VehicleArmament armament = vehicle.getArmament();
            if (armament == null) { continue; }
            boolean anyFired = false;
            boolean anyMount = false;
            // Every "mg" mount fires regardless of the selected weapon group, and unlike the main
            // trigger there is no aim gate and no missile-lock check.
            for (VehicleArmament.Mount mount : armament.mountsOfType("mg")) {
                anyMount = true;
                FireHandler handler = (shell, dispersionMoa) -> spawnShell(vehicle, mount, shell);
                if (mount.weapon().tryFire(handler)) { anyFired = true; }
            }
            // Feedback is only considered when the vehicle has at least one mg mount and none of
            // them fired this tick.
            if (anyMount && !anyFired) {
                for (VehicleArmament.Mount mount : armament.mountsOfType("mg")) {
                    Weapon w = mount.weapon();
                    // Stops at the first idle mount with no usable ammo, so at most one message is
                    // sent per player per tick.
                    if (w.state() == Weapon.State.IDLE
                            && (w.selectedShell() == null || w.ammo().selectedRemaining() <= 0)) {
                        player.method_7353(class_2561.method_43470(
                                "[wtmc] 機銃弾切れ"), true);
                        break;
                    }
                }
            }
        }
    }

    /** Logs a fire diagnostic at most once per cooldown per player, so a held trigger doesn't spam. */
    private static void logFireDiagnosticOnce(UUID playerId, String message) {
        // Wall-clock milliseconds divided by 50, the length of a tick at 20 ticks per second, so
        // the cooldown follows real time rather than the server's tick count.
        long now = System.currentTimeMillis() / 50L; // approx ticks
        Long last = lastFireDiagnosticTick.get(playerId);
        // First call at estimate 1000 logs and stores 1000; a call at 1150 is skipped since 150 is
        // below 200; a call at 1200 logs and stores 1200.
        if (last != null && (now - last) < FIRE_DIAGNOSTIC_COOLDOWN_TICKS) { return; }
        lastFireDiagnosticTick.put(playerId, now);
        com.braberex.wtmc.WTMCMod.LOGGER.info(
                "[wtmc] fire input held but nothing fired for player {}: {}",
                playerId, message);
    }

    /**
     * Spawns the projectile for one shot of {@code firingMount} at its muzzle and
     * plays the fire effects. The mount's node key is a blueprint-node key, used to
     * look up the gun's transform.
     */
    private static void spawnShell(VehicleEntity vehicle, VehicleArmament.Mount firingMount, ShellSpec shell) {
        // Both callers pass a mount, so the key is normally the mount's blueprint node; a null
        // mount leaves it null and the node-based path then finds no transform.
        String gunNodeKey = firingMount != null ? firingMount.nodeKey() : null;

        // Projectiles are only spawned when the vehicle's world is a class_3218; otherwise the
        // shot is dropped without a log.
        if (!(vehicle.method_73183() instanceof net.minecraft.class_3218 world)) { return; }
        Blueprint bp = vehicle.getBlueprint();
        PartRegistry registry = WTMCMod.partRegistry();
        // tryFire has already consumed the round before calling this handler, so every early
        // return below loses the shot; each one is logged to make that visible.
        if (bp == null) {
            // The shot was already consumed; log that no projectile spawned.
            com.braberex.wtmc.WTMCMod.LOGGER.warn(
                    "[wtmc] spawnShell: vehicle {} has no blueprint -- shot consumed but "
                            + "no projectile spawned", vehicle.method_5628());
            return;
        }

        // Single-OBJ mount: the muzzle follows an animated group of the part.
        if (firingMount != null && firingMount.muzzleGroup() != null) {
            // In this branch the mount's node key names the part that carries the animated groups,
            // which is why the resolved definition is treated as the hull.
            Blueprint.PartEntry hullEntry = bp.parts().get(gunNodeKey);
            PartDef hullDef = hullEntry == null ? null : registry.resolve(hullEntry.part());
            if (hullDef == null) {
                com.braberex.wtmc.WTMCMod.LOGGER.warn(
                        "[wtmc] spawnShell: vehicle {} single-OBJ weapon node '{}' did not resolve a part -- "
                                + "shot consumed but no projectile spawned", vehicle.method_5628(), gunNodeKey);
                return;
            }
            // Poses are computed for all animated groups of the part from turret yaw, gun pitch
            // and the vehicle's smoothed yaw, and only the muzzle group's pose is used below.
            Map<String, Matrix4f> groupPoses = AnimatedGroupPose.compute(
                    hullDef.animatedGroups(),
                    vehicle.getTurretYaw(),
                    vehicle.getGunPitch(),
                    vehicle.advanceAndGetSmoothedYaw());
            Matrix4f gunTransform = groupPoses.get(firingMount.muzzleGroup());
            if (gunTransform == null) {
                com.braberex.wtmc.WTMCMod.LOGGER.warn(
                        "[wtmc] spawnShell: vehicle {} single-OBJ muzzle group '{}' did not resolve a pose -- "
                                + "shot consumed but no projectile spawned", vehicle.method_5628(),
                        firingMount.muzzleGroup());
                return;
            }
            // The group's authored muzzle tip if any, else the mesh's AABB max-Z
            // (either way a group-local point).
            PartDef.AnimatedGroupDef muzzleGroupDef = hullDef.animatedGroups().get(firingMount.muzzleGroup());
            // An authored muzzle point takes precedence; it is read as three doubles, so it must
            // hold at least x, y and z.
            double[] muzzleLocal = muzzleGroupDef == null ? null : muzzleGroupDef.muzzle();
            Vector3f muzzleTipLocal;
            if (muzzleLocal != null) {
                muzzleTipLocal = new Vector3f(
                        (float) muzzleLocal[0], (float) muzzleLocal[1], (float) muzzleLocal[2]);
            } else {
                ObjMesh mesh = registry.getOrLoadMesh(hullDef);
                // Without a loadable mesh the tip falls back to 2 units along local Z, the same
                // default the node-based path uses.
                float muzzleZ = mesh != null ? mesh.aabb().maxZ : 2f;
                muzzleTipLocal = new Vector3f(0f, 0f, muzzleZ);
            }
            // The group's rest-forward matrix is passed so the resolver can take the muzzle
            // direction relative to the group's authored orientation.
            Matrix4f groupRestLocal = AnimatedGroupPose.restForward(
                    hullDef.animatedGroups(), firingMount.muzzleGroup());
            // Only the vehicle position and yaw are passed, with zero for the last two arguments,
            // whereas the fixed-weapon call below passes body pitch and roll there.
            MuzzleResolver.Muzzle muzzle = MuzzleResolver.resolve(
                    gunTransform,
                    muzzleTipLocal,
                    groupRestLocal,
                    new Vector3f((float) vehicle.method_23317(),
                            (float) vehicle.method_23318(),
                            (float) vehicle.method_23321()),
                    vehicle.method_36454(),
                    0f, 0f);
            boolean isRocketMount = firingMount != null && firingMount.weapon().spec().isRocket();
            boolean isMissileMount = firingMount != null && firingMount.weapon().spec().isMissile();
            ShellEntity shellEntity = new ShellEntity(
                    com.braberex.wtmc.vehicle.WTMCEntities.SHELL,
                    world);
            net.minecraft.class_243 muzzlePos = new net.minecraft.class_243(
                    muzzle.worldPos().x, muzzle.worldPos().y, muzzle.worldPos().z);
            net.minecraft.class_243 muzzleDir = new net.minecraft.class_243(
                    muzzle.worldDir().x, muzzle.worldDir().y, muzzle.worldDir().z);
            // Rocket is checked before missile, so a spec that reports both launches as a rocket;
            // anything else is a plain launch.
            if (isRocketMount) {
                shellEntity.launchRocket(muzzlePos, muzzleDir, shell);
            } else if (isMissileMount) {
                // Home on the locked target.
                com.braberex.wtmc.vehicle.VehicleEntity lockedTarget = vehicle.getLockTargetVehicle(world);
                // The target is looked up in the same world at the moment of firing and handed to
                // launchMissile as returned.
                shellEntity.launchMissile(muzzlePos, muzzleDir, shell, lockedTarget);
            } else {
                shellEntity.launch(muzzlePos, muzzleDir, shell);
            }
            // Record the caliber and the firing vehicle on the shell.
            double caliberMm = firingMount != null
                    ? firingMount.weapon().spec().caliberMm() : 0.0;
            // A null mount would record caliber 0.0; the caliber and vehicle are stored before the
            // entity is added to the world.
            shellEntity.setShooter(caliberMm, vehicle);
            // The entity is added only after launch and setShooter, so it enters the world with
            // its motion and shooter already set.
            world.method_8649(shellEntity);
            // Sound and muzzle blast use the muzzle position computed above; the blast falls back
            // to type "cannon" when there is no mount.
            playWeaponFireSound(world, muzzlePos, firingMount != null ? firingMount.weapon().spec() : null);
            com.braberex.wtmc.combat.CombatEffects.muzzleBlast(world, muzzlePos, muzzleDir,
                    firingMount != null ? firingMount.weapon().spec().type() : "cannon");
            // Reload sound for cannons only.
            if (firingMount != null
                    && "cannon".equals(firingMount.weapon().spec().type())) {
                playReloadSound(world, vehicle);
            }
            // Returning here keeps the node-based path below from spawning a second projectile for
            // the same shot.
            return;
        }

        // Fixed weapons resolve with an empty rotation map, so any turret and gun nodes stay at
        // their blueprint rest pose for them.
        boolean fixed = com.braberex.wtmc.vehicle.FixedWeaponClassifier.isFixed(bp, registry, gunNodeKey);
        java.util.Map<String, Float> extraRotationDeg = new java.util.HashMap<>();
        // For turreted weapons the current turret yaw and gun pitch are applied as extra rotations
        // on the turret and gun nodes found by TurretAim, each only when the blueprint has that
        // node.
        if (!fixed) {
            com.braberex.wtmc.vehicle.TurretAim.Mounts mounts =
                    com.braberex.wtmc.vehicle.TurretAim.findMounts(bp, registry);
            if (mounts.hasTurret()) {
                extraRotationDeg.put(mounts.turretNodeKey(), vehicle.getTurretYaw());
            }
            if (mounts.hasGun()) {
                extraRotationDeg.put(mounts.gunNodeKey(), vehicle.getGunPitch());
            }
        }

        // Transforms are resolved for the whole blueprint on every shot, then only the firing
        // node's matrix is used.
        java.util.Map<String, org.joml.Matrix4f> transforms =
                com.braberex.wtmc.vehicle.PartTransformResolver.resolve(bp, registry, extraRotationDeg);
        org.joml.Matrix4f gunTransform = transforms.get(gunNodeKey);
        if (gunTransform == null) {
            // The gun node is unreachable in the blueprint; the shot was consumed
            // without a projectile.
            com.braberex.wtmc.WTMCMod.LOGGER.warn(
                    "[wtmc] spawnShell: vehicle {} gun node '{}' did not resolve a transform "
                            + "(PartTransformResolver.resolve found it unreachable) -- shot consumed but "
                            + "no projectile spawned", vehicle.method_5628(), gunNodeKey);
            return;
        }
        // The gun's part and mesh are looked up only to find the tip distance; a missing entry,
        // part or mesh all end in the 2-unit default.
        Blueprint.PartEntry gunEntry = bp.parts().get(gunNodeKey);
        PartDef gunDef = gunEntry == null ? null : registry.resolve(gunEntry.part());
        ObjMesh mesh = gunDef == null ? null : registry.getOrLoadMesh(gunDef);
        float muzzleZ = mesh != null ? mesh.aabb().maxZ : 2f;
        // Muzzle tip on the local Z axis at the mesh's AABB max-Z (2 without a mesh).
        Vector3f muzzleTipLocal = new Vector3f(0f, 0f, muzzleZ);
        // Both overloads take the gun's resolved transform and local tip and return a world
        // position and direction from the vehicle's position and yaw; only the fixed overload also
        // gets pitch and roll.
        MuzzleResolver.Muzzle muzzle;
        // Fixed weapons also follow the vehicle's pitch and roll; turreted ones
        // only its yaw.
        muzzle = fixed
                ? MuzzleResolver.resolve(gunTransform, muzzleTipLocal,
                new Vector3f((float) vehicle.method_23317(),
                        (float) vehicle.method_23318(),
                        (float) vehicle.method_23321()),
                vehicle.method_36454(),
                vehicle.getBodyPitch(),
                vehicle.getRoll())
                : MuzzleResolver.resolve(gunTransform, muzzleTipLocal,
                new Vector3f((float) vehicle.method_23317(),
                        (float) vehicle.method_23318(),
                        (float) vehicle.method_23321()),
                vehicle.method_36454());

        boolean isRocketMount = firingMount != null && firingMount.weapon().spec().isRocket();
        boolean isMissileMount = firingMount != null && firingMount.weapon().spec().isMissile();
        ShellEntity shellEntity = new ShellEntity(
                com.braberex.wtmc.vehicle.WTMCEntities.SHELL,
                world);
        net.minecraft.class_243 muzzlePos = new net.minecraft.class_243(
                muzzle.worldPos().x, muzzle.worldPos().y, muzzle.worldPos().z);
        net.minecraft.class_243 muzzleDir = new net.minecraft.class_243(
                muzzle.worldDir().x, muzzle.worldDir().y, muzzle.worldDir().z);
        // Same launch choice as the single-OBJ branch: rocket first, then missile with the locked
        // target, otherwise a plain launch.
        if (isRocketMount) {
            shellEntity.launchRocket(muzzlePos, muzzleDir, shell);
        } else if (isMissileMount) {
            // Home on the locked target.
            com.braberex.wtmc.vehicle.VehicleEntity lockedTarget = vehicle.getLockTargetVehicle(world);
            shellEntity.launchMissile(muzzlePos, muzzleDir, shell, lockedTarget);
        } else {
            shellEntity.launch(muzzlePos, muzzleDir, shell);
        }
        // Record the caliber and the firing vehicle on the shell.
        double caliberMm = firingMount != null
                ? firingMount.weapon().spec().caliberMm() : 0.0;
        shellEntity.setShooter(caliberMm, vehicle);
        // As above, the shell is added to the world only after launch and setShooter.
        world.method_8649(shellEntity);
        playWeaponFireSound(world, muzzlePos, firingMount != null ? firingMount.weapon().spec() : null);
        com.braberex.wtmc.combat.CombatEffects.muzzleBlast(world, muzzlePos, muzzleDir,
                firingMount != null ? firingMount.weapon().spec().type() : "cannon");
        // Reload sound for cannons only.
        if (firingMount != null
                && "cannon".equals(firingMount.weapon().spec().type())) {
            // Shell switches also call playReloadSound, but only for non-sustained, non-bomb
            // weapons.
            playReloadSound(world, vehicle);
        }
    }

    /** Reload sound 1.5 blocks above the vehicle's position. */
    private static void playReloadSound(net.minecraft.class_3218 world,
                                        VehicleEntity vehicle) {
        // Played at volume 0.8 and pitch 1.0 in the field_15248 category, from the vehicle
        // position rather than the muzzle.
        world.method_43128(null,
                vehicle.method_23317(), vehicle.method_23318() + 1.5, vehicle.method_23321(),
                WTMCSounds.WEAPON_RELOAD,
                net.minecraft.class_3419.field_15248,
                0.8f, 1.0f);
    }

    /**
     * Spawns one {@link ShellEntity} as a bomb at the pylon node's world position,
     * moving with the vehicle's current velocity. A pylon that doesn't resolve in the
     * blueprint only logs a warning.
     */
    private static void spawnBomb(VehicleEntity vehicle, String pylonNodeKey, ShellSpec shell) {
        // Like spawnShell, every early return below happens after tryFire has consumed the bomb.
        if (!(vehicle.method_73183() instanceof net.minecraft.class_3218 world)) { return; }
        Blueprint bp = vehicle.getBlueprint();
        PartRegistry registry = WTMCMod.partRegistry();
        if (bp == null) {
            // The release was already consumed; log that no bomb spawned.
            com.braberex.wtmc.WTMCMod.LOGGER.warn(
                    "[wtmc] spawnBomb: vehicle {} has no blueprint -- release consumed but "
                            + "no projectile spawned", vehicle.method_5628());
            return;
        }
        // An empty rotation map resolves the pylon at its blueprint rest pose, so turret yaw and
        // gun pitch never move a pylon.
        Map<String, Matrix4f> transforms = PartTransformResolver.resolve(
                bp, registry, java.util.Map.of());
        Matrix4f pylonTransform = transforms.get(pylonNodeKey);
        if (pylonTransform == null) {
            com.braberex.wtmc.WTMCMod.LOGGER.warn(
                    "[wtmc] spawnBomb: vehicle {} pylon node '{}' did not resolve a transform -- "
                            + "release consumed but no projectile spawned",
                    vehicle.method_5628(), pylonNodeKey);
            return;
        }
        pylonTransform.transformPosition(new Vector3f(0f, 0f, 0f)); // result unused
        // The pylon's local origin is the release point, resolved with body pitch and roll like a
        // fixed weapon, so a banked aircraft drops from the banked pylon position; the returned
        // direction is not used.
        MuzzleResolver.Muzzle resolved = MuzzleResolver.resolve(
                pylonTransform,
                new Vector3f(0f, 0f, 0f),
                new Vector3f((float) vehicle.method_23317(),
                        (float) vehicle.method_23318(),
                        (float) vehicle.method_23321()),
                vehicle.method_36454(),
                vehicle.getBodyPitch(),
                vehicle.getRoll());
        net.minecraft.class_243 releasePos = new net.minecraft.class_243(
                resolved.worldPos().x, resolved.worldPos().y, resolved.worldPos().z);
        ShellEntity bombEntity = new ShellEntity(
                com.braberex.wtmc.vehicle.WTMCEntities.SHELL, world);
        // The bomb starts with the vehicle's current velocity, so it travels on with the aircraft
        // instead of dropping straight down.
        bombEntity.launchBomb(releasePos, vehicle.method_18798(), shell);
        // Record the releasing mount's caliber and the vehicle on the bomb, as spawnShell does.
        VehicleArmament armament = vehicle.getArmament();
        // The pylon key is the mount's node key, so the releasing mount is looked up by it; no
        // armament or no match gives caliber 0.0 and the default cannon sound.
        VehicleArmament.Mount releasingMount =
                armament != null ? armament.mount(pylonNodeKey) : null;
        double caliberMm = releasingMount != null
                ? releasingMount.weapon().spec().caliberMm() : 0.0;
        bombEntity.setShooter(caliberMm, vehicle);
        world.method_8649(bombEntity);
        playWeaponFireSound(world, releasePos,
                releasingMount != null ? releasingMount.weapon().spec() : null);
    }

    /** Per-type fire sound at the muzzle/release point; heavier guns get louder, lower reports. */
    private static void playWeaponFireSound(net.minecraft.class_3218 world,
                                            net.minecraft.class_243 pos,
                                            WeaponSpec spec) {
        // A null spec falls back to type "cannon" and no per-spec sound override.
        String type = spec != null ? spec.type() : "cannon";
        // WeaponSounds.keyFor picks the key from the type and the spec's own fire sound, and
        // WTMCSounds maps the key to the sound event.
        String key = WeaponSounds.keyFor(type, spec != null ? spec.soundFire() : null);
        net.minecraft.class_3414 sound = WTMCSounds.get(key);
        // For an "mg" mount this gives volume 0.70 and pitch 1.30; a "cannon" gives 1.40 and 0.85.
        float[] vp = fireVolumePitch(type);
        world.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350,
                sound, net.minecraft.class_3419.field_15248, vp[0], vp[1]);
    }

    /**
     * Returns {volume, pitch}; heavier types get higher volume and lower pitch.
     */
    private static float[] fireVolumePitch(String type) {
        // A null type is mapped to "", which like any unknown type falls to the default {1.20,
        // 0.90}.
        return switch (type == null ? "" : type) {
            case "cannon" -> new float[]{1.40f, 0.85f};
            case "autocannon" -> new float[]{1.00f, 1.10f};
            case "mg" -> new float[]{0.70f, 1.30f};
            case "rocket" -> new float[]{1.10f, 0.90f};
            case "missile" -> new float[]{1.10f, 0.85f};
            case "bomb" -> new float[]{1.00f, 0.70f};
            default -> new float[]{1.20f, 0.90f};
        };
    }

    // ── Vehicle control handlers ───────────────────────────────────────────────

    private static void handleSwitchShell(class_3222 player, SwitchShellPayload payload) {
        // Only the driver can switch shells; non-drivers and a missing armament are ignored
        // silently.
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        VehicleArmament armament = vehicle.getArmament();
        if (armament == null) { return; }
        List<String> types = armament.weaponTypes();
        int selected = vehicle.getSelectedWeaponGroup();
        // Uses the same group rule as tickFiring, so the switch applies to exactly the mounts the
        // trigger would fire.
        List<VehicleArmament.Mount> mounts = (selected >= 0 && selected < types.size())
                ? armament.mountsOfType(types.get(selected))
                : armament.mounts();
        for (VehicleArmament.Mount mount : mounts) {
            Weapon weapon = mount.weapon();
            String before = weapon.ammo().selectedShell();
            // Index -1 cycles each mount to its next shell; any other index selects by position.
            if (payload.index() == -1) {
                weapon.ammo().selectNextShell();
            } else {
                // Shell names are indexed in the iteration order of the spec's shells map: with
                // shells ap, he, heat, index 2 selects heat. An index past the end leaves that
                // mount unchanged without a message.
                List<String> shellNames = List.copyOf(weapon.spec().shells().keySet());
                if (payload.index() >= 0 && payload.index() < shellNames.size()) {
                    weapon.ammo().selectShell(shellNames.get(payload.index()));
                }
            }
            String after = weapon.ammo().selectedShell();
            // Selecting the shell that is already loaded changes nothing and triggers no reload.
            if (after != null && !after.equals(before)) {
                // A different shell was selected: reload before it can fire.
                // No reload sound for sustained-fire weapons and bombs.
                weapon.beginReloadForShellSwitch();
                if (!weapon.spec().isSustainedFire() && !weapon.spec().isBomb()) {
                    playReloadSound(player.method_51469(), vehicle);
                }
            }
        }
    }

    /**
     * Weapon-group select ({@link SwitchWeaponPayload}). Index -1 cycles the groups.
     * Vehicles with at most one group treat a numbered selection as a shell selection.
     */
    private static void handleSwitchWeapon(class_3222 player, SwitchWeaponPayload payload) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        VehicleArmament armament = vehicle.getArmament();
        // A missing armament counts as single-group, so a numbered key still reaches the shell
        // switch.
        boolean singleGroup = armament == null || armament.weaponTypes().size() <= 1;
        // With one group a number key selects a shell instead: pressing the second number sends
        // index 1, which becomes shell 1 of each mount; index -1 falls through and cycles the
        // group.
        if (singleGroup && payload.index() != -1) {
            handleSwitchShell(player, new SwitchShellPayload(payload.index()));
            return;
        }
        if (payload.index() == -1) {
            vehicle.cycleSelectedWeaponGroup();
        } else {
            // The index is passed on unchecked; an out-of-range group makes tickFiring fire every
            // mount.
            vehicle.setSelectedWeaponGroup(payload.index());
        }
    }

    /** Fires the smoke dischargers of the driven vehicle via {@link SmokeDischarger#fire}. */
    private static void handleSmoke(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        // Smoke needs the player's world to be a class_3218; otherwise nothing fires.
        if (!(player.method_51469() instanceof net.minecraft.class_3218 world)) { return; }
        SmokeDischarger.fire(world, vehicle);
    }

    /**
     * Loads shells (or smoke charges) from the player's inventory into a nearby
     * vehicle, consuming only the items actually loaded.
     */
    private static void handleLoadItem(class_3222 player, LoadItemPayload payload) {
        // The vehicle comes from the payload's entity id, not from the ridden seat, so loading
        // works from outside the vehicle.
        if (!(player.method_51469().method_8469(payload.vehicleId()) instanceof VehicleEntity vehicle)) {
            return;
        }
        // 64.0 * 64.0 is 4096, the squared distance for 64 blocks; destroyed vehicles and ones in
        // an edit session cannot be loaded.
        if (vehicle.isDestroyed() || vehicle.isEditing()
                || player.method_5858(vehicle) > 64.0 * 64.0) {
            return;
        }
        // The requested count is clamped to 0..512: 1000 becomes 512 and -5 becomes 0.
        int requested = Math.max(0, Math.min(payload.count(), 512));
        if (payload.smoke()) {
            int have = countInventory(player, s -> s.method_31574(WTMCItems.SMOKE_CHARGE));
            // The vehicle reports how many salvos it accepted: with 20 charges held and 8
            // requested it is asked for 8, and if it accepts only 5, only 5 charges are taken from
            // the inventory.
            int add = vehicle.addSmokeSalvos(Math.min(have, requested));
            if (add > 0) {
                consumeInventory(player, s -> s.method_31574(WTMCItems.SMOKE_CHARGE), add);
            }
            player.method_7353(class_2561.method_43470(add > 0
                            ? "[wtmc] 発煙筒 +" + add + " (計 " + vehicle.getSmokeLeft() + ")"
                            : "[wtmc] 搭載不可 (上限 12 / アイテム不足 / 発煙筒非搭載車)"),
                    true);
            return;
        }
        // Shell items must match both the payload's caliber and shell name.
        Predicate<net.minecraft.class_1799> match = s ->
                WTMCItems.matchesShell(s, payload.caliberMm(), payload.shellName());
        int have = countInventory(player, match);
        int want = Math.min(requested, have);
        // No load is attempted when the player holds no matching items; loadShellRounds returns
        // how many rounds were accepted, and only that many items are consumed.
        int added = want > 0 ? vehicle.loadShellRounds(payload.caliberMm(), payload.shellName(), want) : 0;
        if (added > 0) {
            consumeInventory(player, match, added);
        }
        // The caliber is cast to int for display, so 75.0 shows as 75mm.
        player.method_7353(class_2561.method_43470(added > 0
                        ? "[wtmc] " + (int) payload.caliberMm() + "mm " + payload.shellName() + " +" + added + " 搭載"
                        : "[wtmc] 搭載不可 (ラック満杯 / 対応砲なし / アイテム不足)"),
                true);
    }

    private static int countInventory(class_3222 player,
                                      Predicate<net.minecraft.class_1799> match) {
        // Sums the stack counts of every slot the predicate matches; an empty result is 0.
        int n = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            net.minecraft.class_1799 s = player.method_31548().method_5438(i);
            if (match.test(s)) {
                n += s.method_7947();
            }
        }
        return n;
    }

    private static void consumeInventory(class_3222 player,
                                         Predicate<net.minecraft.class_1799> match, int count) {
        // Takes from matching slots in slot order until the count is met: for 10 with matching
        // stacks of 4 and 8, it takes all 4, then 6 of the 8, leaving 2. Callers pass at most the
        // amount countInventory found.
        int left = count;
        for (int i = 0; i < player.method_31548().method_5439() && left > 0; i++) {
            net.minecraft.class_1799 s = player.method_31548().method_5438(i);
            if (match.test(s)) {
                int take = Math.min(left, s.method_7947());
                s.method_7934(take);
                left -= take;
            }
        }
    }

    /**
     * Releases one bomb from the first bomb mount of the selected weapon group that
     * fires, spawning it via {@link #spawnBomb}.
     */
    private static void handleBombRelease(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        if (vehicle.isDestroyed() || vehicle.isGunneryDisabled()) { return; }
        VehicleArmament armament = vehicle.getArmament();
        if (armament == null) { return; }
        List<String> types = armament.weaponTypes();
        int selected = vehicle.getSelectedWeaponGroup();
        List<VehicleArmament.Mount> mounts = (selected >= 0 && selected < types.size())
                ? armament.mountsOfType(types.get(selected))
                : armament.mounts();
        // Mounts that are not bombs are skipped, so a selected non-bomb group releases nothing.
        for (VehicleArmament.Mount mount : mounts) {
            if (!mount.weapon().spec().isBomb()) { continue; }
            FireHandler handler = (shell, dispersionMoa) ->
                    spawnBomb(vehicle, mount.nodeKey(), shell);
            // Stops after the first mount whose tryFire succeeds, so each packet releases at most
            // one bomb.
            if (mount.weapon().tryFire(handler)) { return; }
        }
    }

    /**
     * Lock-on toggle of the driven vehicle; the target search and lock state live in
     * {@link com.braberex.wtmc.vehicle.VehicleEntity#toggleLock}.
     */
    private static void handleLockToggle(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        // Lock-on is refused in destroyed or gunnery-disabled vehicles and when the world is not a
        // class_3218.
        if (vehicle.isDestroyed() || vehicle.isGunneryDisabled()) { return; }
        if (!(vehicle.method_73183() instanceof net.minecraft.class_3218 world)) { return; }
        vehicle.toggleLock(world);
    }

    /** Fire extinguisher of the driven vehicle; its rules live in {@link VehicleEntity#extinguish}. */
    private static void handleExtinguish(class_3222 player) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        // No destroyed or gunnery check here; those rules are left to extinguish.
        vehicle.extinguish(player);
    }

    /** Repair key held/released; {@link VehicleEntity} applies the repair. */
    private static void handleRepair(class_3222 player, RepairPayload payload) {
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { return; }
        // Forwards the held/released state with the player; nothing is repaired directly in this
        // class.
        vehicle.setRepairKeyHeld(player, payload.holding());
    }

    /**
     * The vehicle the player is driving, or null: the player must ride seat 0 of a
     * live, non-editing vehicle whose driver is this player.
     */
    private static VehicleEntity drivenVehicleOf(class_3222 player) {
        class_1297 ridden = player.method_5854();
        // Only seat index 0 counts as driving, so gunner or passenger seats get null.
        if (!(ridden instanceof SeatEntity seat) || seat.getSeatIndex() != 0) { return null; }
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || !vehicle.method_5805() || vehicle.isEditing()) { return null; }
        // The seat alone is not enough: the vehicle's driver must be this same player, compared by
        // UUID.
        if (!(vehicle.getDriver() instanceof class_3222 driver)
                || !driver.method_5667().equals(player.method_5667())) { return null; }
        return vehicle;
    }

    /** Forgets the player's firing state. */
    public static void clearFiringState(UUID playerId) {
        // Removes both trigger entries; the diagnostic cooldown entry is left in place.
        firingState.remove(playerId);
        mgFiringState.remove(playerId);
    }

    // ── Editor action handlers ─────────────────────────────────────────────────

    private static void handleAttach(class_3222 player, EditAttachPayload payload) {
        // A missing session or dead session vehicle makes every editor handler return without a
        // message.
        EditSession session = requireSession(player);
        if (session == null) { return; }
        String partId = session.selectedPartId();
        // Attaching needs a part chosen first through handlePick.
        if (partId == null) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] No part selected. Use /wtmc edit pick <partId> first."), false);
            return;
        }
        BlueprintEditor editor = session.editor();
        // The editor validates the attachment; a non-empty issue list means nothing was attached.
        List<ValidationIssue> issues = editor.attach(
                payload.parentNodeKey(), payload.parentNodeId(), partId);
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot attach '" + partId + "'", issues);
            return;
        }
        // Resync only after a successful change, so rejected edits cause no update.
        session.resync();
        player.method_7353(class_2561.method_43470(
                "[wtmc] Attached '" + partId + "' at "
                        + payload.parentNodeKey() + "/" + payload.parentNodeId() + "."), true);
    }

    private static void handleDetach(class_3222 player, EditDetachPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // Detach is validated the same way; the node key comes straight from the payload.
        List<ValidationIssue> issues = session.editor().detach(payload.nodeKey());
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot detach '" + payload.nodeKey() + "'", issues);
            return;
        }
        session.resync();
        player.method_7353(class_2561.method_43470("[wtmc] Detached '" + payload.nodeKey() + "'."), true);
    }

    private static void handleBelt(class_3222 player, EditBeltPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // The payload's wheel node keys go to the editor, which validates the belt.
        List<ValidationIssue> issues = session.editor().addBelt(payload.nodeKeys());
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot make belt", issues);
            return;
        }
        session.resync();
        player.method_7353(class_2561.method_43470(
                "[wtmc] Made belt wrapping " + payload.nodeKeys().size() + " wheel(s)."), true);
    }

    private static void handleRemoveBelt(class_3222 player, EditRemoveBeltPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // Belts are removed by index; the editor reports an invalid index as issues.
        List<ValidationIssue> issues = session.editor().removeBelt(payload.index());
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot remove belt " + payload.index(), issues);
            return;
        }
        session.resync();
        player.method_7353(class_2561.method_43470("[wtmc] Removed belt " + payload.index() + "."), true);
    }

    private static void handleUndo(class_3222 player) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // False means the undo history is empty, and nothing is resynced.
        boolean undone = session.editor().undo();
        if (!undone) {
            player.method_7353(class_2561.method_43470("[wtmc] Nothing to undo."), false);
            return;
        }
        session.resync();
        player.method_7353(class_2561.method_43470("[wtmc] Undid last operation."), true);
    }

    private static void handlePick(class_3222 player, EditPickPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        String partId = payload.partId();
        // A null or empty id clears the selection on the server and tells the client through the
        // cleared sync payload.
        if (partId == null || partId.isEmpty()) {
            session.setSelectedPartId(null);
            ServerPlayNetworking.send(player, EditSelectionSyncPayload.cleared());
            return;
        }
        PartDef def = session.registry().resolve(partId);
        // Unknown ids are rejected before the category check.
        if (def == null) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Unknown part id: " + partId), false);
            return;
        }
        // Module-category parts cannot be picked for attaching; the message uses a translation key
        // with the id as argument.
        if (PartDef.isModuleCategory(def.category())) {
            player.method_7353(class_2561.method_43469(
                    "commands.wtmc.pick.module_category", partId), false);
            return;
        }
        // Type of the part's "mount" node, sent to the client with the selection.
        String mountType = null;
        // The first node with id "mount" supplies the mount type shown to the player and synced to
        // the client.
        for (PartDef.Node node : def.nodes()) {
            if ("mount".equals(node.id())) { mountType = node.type(); break; }
        }
        // A part without a mount node can never be attached, so it is not selected.
        if (mountType == null) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Part '" + partId + "' has no 'mount' node so it cannot be attached to anything."), false);
            return;
        }
        session.setSelectedPartId(partId);
        player.method_7353(class_2561.method_43470(
                "[wtmc] Selected: " + partId + " (mount: " + mountType + ")"), false);
        ServerPlayNetworking.send(player, new EditSelectionSyncPayload(partId, mountType));
    }

    private static void handleModule(class_3222 player, EditModulePayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // Module slots are addressed as "nodeKey/slotId", for example "turret_0/ammo_rack".
        String slotKey = payload.nodeKey() + "/" + payload.slotId();
        // A null or empty module id removes the module, and any load list is then ignored.
        boolean removing = payload.moduleId() == null || payload.moduleId().isEmpty();
        List<String> load = null;
        if (!removing && payload.loadCsv() != null && !payload.loadCsv().isBlank()) {
            // `name*N` expands to N copies of name.
            List<String> expanded = new ArrayList<>();
            // Commas with surrounding spaces separate tokens: "ap*3, he" becomes [ap, ap, ap, he].
            for (String token : payload.loadCsv().split("\\s*,\\s*")) {
                int star = token.indexOf('*');
                // Only a star after the first character marks a repeat; "*5" is kept as a literal
                // token.
                if (star > 0) {
                    try {
                        int count = Integer.parseInt(token.substring(star + 1).trim());
                        String name = token.substring(0, star).trim();
                        // Repeats fill only the room left under the cap: with 510 entries already
                        // expanded, "x*5" adds 2 copies; a negative count adds none.
                        int room = Math.max(0, MAX_MODULE_LOAD_ENTRIES - expanded.size());
                        int copies = Math.min(Math.max(0, count), room);
                        for (int i = 0; i < copies; i++) {
                            expanded.add(name);
                        }
                        // A token such as "x*abc" throws in parseInt and is added below as the
                        // literal text "x*abc".
                        continue;
                    } catch (NumberFormatException ignored) {
                        // not a repeat spec; fall through to a literal token
                    }
                }
                expanded.add(token);
            }
            load = expanded;
        }
        // Passing null as the module id removes it; issues mean the slot was left as it was.
        List<ValidationIssue> issues = session.editor()
                .setModule(slotKey, removing ? null : payload.moduleId(), load);
        if (!issues.isEmpty()) {
            reportIssues(player, "Cannot fit module at '" + slotKey + "'", issues);
            return;
        }
        session.resync();
        if (removing) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Removed module at '" + slotKey + "'."), true);
        } else {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Fitted '" + payload.moduleId() + "' at '" + slotKey + "'."), true);
        }
    }

    private static void handleImport(class_3222 player, EditImportPayload payload) {
        Blueprint imported;
        // A share code that cannot be decoded stops the import with the exception's message.
        try {
            imported = BlueprintIO.fromShareCode(payload.code());
        } catch (java.io.IOException e) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Failed to decode share code: " + e.getMessage()), false);
            return;
        }
        // A design must have a root key that is present in its parts, or it is not imported.
        if (imported.root() == null || !imported.parts().containsKey(imported.root())) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Imported design has no valid root part."), false);
            return;
        }
        UUID playerId = player.method_5667();
        // Import does not go through requireSession, so it also works when the player has no
        // session, starting one instead.
        EditSession existing = EditSessionManager.get(playerId);
        if (existing == null) {
            net.minecraft.class_3218 world = player.method_51469();
            // The new session is placed 5 blocks in front of the player, facing the player's yaw.
            net.minecraft.class_243 spawnPos = WTMCCommands.frontOfPlayer(player, 5.0);
            BlueprintEditor editor = BlueprintEditor.forExisting(imported, WTMCMod.partRegistry());
            EditSession session = EditSession.start(
                    playerId, editor, WTMCMod.partRegistry(), world, spawnPos, player.method_36454());
            // The imported design's meta is adopted into the session as well as its parts.
            session.adoptMeta(imported.meta());
            EditSessionManager.start(playerId, session);
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Imported design into a new edit session."), true);
            return;
        }
        // An existing session keeps running with its editor's content replaced, and the message
        // points to undo as the way back.
        existing.editor().replaceAll(imported);
        existing.adoptMeta(imported.meta());
        player.method_7353(class_2561.method_43470(
                "[wtmc] Replaced current edit session with the imported design (use /wtmc edit undo to revert)."), true);
    }

    /**
     * Toggles node-adjust mode, which the server owns. The first time it is enabled
     * in a session a warning is shown once.
     */
    private static void handleNodeAdjustModeToggle(class_3222 player) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // The server flips its own stored state; the client is told the result rather than
        // deciding it.
        boolean enabling = !session.isNodeAdjustMode();
        // The warning appears at most once per session, the first time the mode is turned on.
        if (enabling && !session.nodeAdjustWarningAlreadyShown()) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] Node-adjust mode: node positions you change here affect "
                            + "EVERY vehicle that uses this pack's part, not just this "
                            + "one. Use /wtmc edit savenode to write changes to disk, "
                            + "or exit without saving to discard them."), false);
            session.markNodeAdjustWarningShown();
        }
        session.setNodeAdjustMode(enabling);
        player.method_7353(class_2561.method_43470(
                "[wtmc] Node-adjust mode: " + (enabling ? "ON" : "OFF") + "."), true);
        // Synced every time so the client shows the mode the server actually holds.
        ServerPlayNetworking.send(player, new NodeAdjustModeSyncPayload(enabling));
        if (!enabling) {
            // Leaving adjust mode also turns remove mode off on the client.
            ServerPlayNetworking.send(player, new NodeRemoveModeSyncPayload(false));
        }
    }

    private static void handleNodeAdjust(class_3222 player, NodeAdjustPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // Nudges are ignored while adjust mode is off.
        if (!session.isNodeAdjustMode()) { return; }
        session.adjustNode(payload.blueprintNodeKey(), payload.nodeId(), payload.dx(), payload.dy(), payload.dz());
    }

    private static void handleNodeAdjustSelect(class_3222 player, NodeAdjustSelectPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        if (!session.isNodeAdjustMode()) { return; }
        String key = payload.blueprintNodeKey();
        // An empty or null key clears the selected node; anything else is stored as given.
        session.setSelectedNodeKey(key == null || key.isEmpty() ? null : key);
    }

    /**
     * Removes a node while both adjust and remove mode are on, reporting the result
     * of {@link EditSession#removeNodeAt} to the player.
     */
    private static void handleNodeRemove(class_3222 player, NodeRemovePayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // Removal requires both modes; otherwise the packet is ignored without a message.
        if (!session.isNodeAdjustMode() || !session.isNodeRemoveMode()) { return; }
        EditSession.RemoveNodeResult result = session.removeNodeAt(payload.blueprintNodeKey(), payload.nodeId());
        // Each result maps to one action-bar message; any other result value sends nothing.
        switch (result) {
            case REMOVED -> player.method_7353(class_2561.method_43470(
                    "[wtmc] ノード '" + payload.nodeId() + "' を削除しました "
                            + "(保存前なら addnode で復元、またはセッション終了で取消)。"), true);
            case MOUNT_PROTECTED -> player.method_7353(class_2561.method_43470(
                    "[wtmc] mount ノードは削除できません (パーツの取付脚は必須です)。"), true);
            case IN_USE -> player.method_7353(class_2561.method_43470(
                    "[wtmc] このノードは他のパーツが接続中のため削除できません (先に detach してください)。"), true);
            case NOT_FOUND -> player.method_7353(class_2561.method_43470(
                    "[wtmc] ノード '" + payload.nodeId() + "' が見つかりません。"), true);
            default -> { }
        }
    }

    /**
     * Sets a node's position and direction (given as yaw/pitch angles) via
     * {@link EditSession#editNode}.
     */
    private static void handleNodeEdit(class_3222 player, NodeEditPayload payload) {
        EditSession session = requireSession(player);
        if (session == null) { return; }
        // The payload gives direction as yaw and pitch in degrees, converted to a direction vector
        // before editing.
        double[] dir = NodeDirAngles.toDir(payload.dirYawDeg(), payload.dirPitchDeg());
        // Unlike nudges, selection and removal, this is not gated on node-adjust mode; a false
        // result only produces a failure message.
        boolean applied = session.editNode(payload.blueprintNodeKey(), payload.nodeId(),
                new double[]{payload.px(), payload.py(), payload.pz()}, dir);
        if (!applied) {
            player.method_7353(class_2561.method_43470(
                    "[wtmc] ノード '" + payload.nodeId() + "' の編集に失敗しました。"), false);
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static EditSession requireSession(class_3222 player) {
        UUID playerId = player.method_5667();
        EditSession session = EditSessionManager.get(playerId);
        // Packets without an active session are ignored and only logged at debug level.
        if (session == null) {
            WTMCMod.LOGGER.debug("[wtmc] edit packet from {} ignored: no active session", playerId);
            return null;
        }
        VehicleEntity vehicle = session.vehicle();
        // A session whose vehicle is missing or no longer alive is treated as absent for every
        // editor handler that uses this.
        if (vehicle == null || !vehicle.method_5805()) {
            // The session's vehicle is missing or dead; ignore the packet.
            WTMCMod.LOGGER.debug(
                    "[wtmc] edit packet from {} ignored: session entity missing/dead",
                    playerId);
            return null;
        }
        return session;
    }

    private static void reportIssues(class_3222 player, String prefix,
                                     List<ValidationIssue> issues) {
        // One header line with the issue count, then one line per issue, all in chat rather than
        // the action bar.
        player.method_7353(class_2561.method_43470(
                "[wtmc] " + prefix + ": " + issues.size() + " issue(s):"), false);
        for (ValidationIssue issue : issues) {
            player.method_7353(class_2561.method_43470("  " + issue), false);
        }
    }
}
