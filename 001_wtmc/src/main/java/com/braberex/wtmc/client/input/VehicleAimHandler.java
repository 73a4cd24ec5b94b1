package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.combat.VehicleSweep;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.TurretAim;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleOrientation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Client-side driver input. While the local player drives seat 0 of a vehicle it:
 * <ul>
 *   <li>traces the player's look ray to the first block, entity or vehicle it hits and
 *       rate-steps the local turret yaw / gun pitch toward the direction from the gun
 *       pivot to that point, and steers the hull toward it;</li>
 *   <li>sends the fire, shell-switch, hotbar weapon-select, extinguish, repair,
 *       bomb-release and lock-toggle packets.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class VehicleAimHandler {
    private VehicleAimHandler() {}

    /**
     * Throttle for the diagnostic fire logs ({@link #logFireSendDiagnosticOnce} and
     * {@link #logDiagnosticGateBlocked}), measured in 50 ms ticks of wall-clock time.
     */
    private static long lastFireSendDiagnosticTick = 0L;
    private static final long FIRE_SEND_DIAGNOSTIC_COOLDOWN_TICKS = 100L;

    private static void logFireSendDiagnosticOnce() {
        // Wall-clock time in 50 ms steps, so the 100-step cooldown is 5 s. Example: 12 000 ms
        // gives 240, and the next log is allowed from 340 on.
        long now = System.currentTimeMillis() / 50L;
        if (now - lastFireSendDiagnosticTick < FIRE_SEND_DIAGNOSTIC_COOLDOWN_TICKS) return;
        lastFireSendDiagnosticTick = now;
        WTMCMod.LOGGER.info(
            "[wtmc] client sent FirePayload(true) (attackKey held while seat-0 driving)");
    }

    private static void logDiagnosticGateBlocked(VehicleEntity v) {
        long now = System.currentTimeMillis() / 50L;
        // This shares the timestamp with logFireSendDiagnosticOnce, so the two messages together
        // log at most once per 5 s.
        if (now - lastFireSendDiagnosticTick < FIRE_SEND_DIAGNOSTIC_COOLDOWN_TICKS) return;
        lastFireSendDiagnosticTick = now;
        WTMCMod.LOGGER.info(
            "[wtmc] attackKey held but VehicleAimHandler.onTick bailed out before sending FirePayload: " +
            "isDestroyed={}, isGunneryDisabled={}",
            v.isDestroyed(), v.isGunneryDisabled());
    }

    /** The vehicle whose local aim override was last driven by this handler. */
    private static VehicleEntity lastControlledVehicle = null;
    /** Minimum length of the aim ray, in metres. */
    private static final double AIM_CONVERGE_RANGE_M = 300.0;

    /** Clears the measured distance and drops the local aim override of the last controlled vehicle. */
    private static void resetAimTarget() {
        lastMeasuredDistanceM = -1.0;
        if (lastControlledVehicle != null) {
            lastControlledVehicle.clearLocalAimOverride();
            lastControlledVehicle = null;
        }
    }

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(VehicleAimHandler::onTick);
    }

    private static void onTick(net.minecraft.class_310 client) {
        net.minecraft.class_746 player = client.field_1724;
        // The override is dropped as soon as the player is gone or stops driving, so the last
        // vehicle does not keep aiming at a stale point.
        if (player == null) { resetAimTarget(); return; }
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) { resetAimTarget(); return; }
        if (vehicle.isDestroyed() || vehicle.isGunneryDisabled()) {
            // Report why a held attack key is not producing fire packets.
            if (client.field_1690.field_1886.method_1434()) {
                logDiagnosticGateBlocked(vehicle);
            }
            // Fire, bomb and lock packets do not go out this tick, because those handler calls
            // sit below this return; extinguish and repair still go out unless destroyed.
            if (!vehicle.isDestroyed()) handleExtinguishAndRepair(client);
            resetAimTarget();
            return;
        }
        // Recorded so a later reset clears the override on this vehicle.
        lastControlledVehicle = vehicle;

        TurretAim.Mounts mounts = TurretAim.findMounts(vehicle.getBlueprint(), com.braberex.wtmc.WTMCMod.partRegistry());

        // The aim ray starts at the camera and is at least AIM_CONVERGE_RANGE_M long,
        // longer if the mounted rangefinder reaches further.
        net.minecraft.class_243 eye = client.field_1773.method_19418().method_71156();
        net.minecraft.class_243 look = player.method_5828(1.0f);
        double rangefinderMax = resolveRangefinderRangeM(vehicle);
        // Example: a 1500 m rangefinder gives a 1500 m ray, and no rangefinder (0) gives 300 m.
        double rayRange = Math.max(AIM_CONVERGE_RANGE_M, rangefinderMax);
        net.minecraft.class_243 end = eye.method_1019(look.method_1021(rayRange));
        AimTrace trace = traceAimTarget(client, player, vehicle, eye, end);
        boolean aimHit = trace.hit();
        net.minecraft.class_243 target = trace.point();

        // Measured range: -1 without a rangefinder or when the ray hit nothing,
        // otherwise the impact distance capped at the rangefinder's maximum.
        lastMeasuredDistanceM = rangefinderMax > 0 && aimHit
            ? Math.min(eye.method_1022(target), rangefinderMax)
            : -1.0;

        float targetYaw;
        float targetPitch;
        {
            net.minecraft.class_243 pivot = gunPivotWorld(vehicle, mounts);
            net.minecraft.class_243 toAim = target.method_1020(pivot);
            double horiz = Math.hypot(toAim.field_1352, toAim.field_1350);
            // When the aim point is almost straight above or below the pivot, the azimuth is
            // unstable, so the player's own look angles are used instead.
            if (horiz > 0.001) {
                // World azimuth from the gun pivot to the aim point, made relative to the
                // hull heading and wrapped to (-180, 180].
                float aimYawMc = (float) Math.toDegrees(Math.atan2(-toAim.field_1352, toAim.field_1350));
                // Example: with hull heading 0, a point 10 m toward -X gives atan2(10, 0) = 90°,
                // so targetYaw is -90.
                targetYaw = -net.minecraft.class_3532.method_15393(aimYawMc - vehicle.method_36454());
                // Positive pitch is upward. Example: 10 m up over 10 m horizontal gives 45°.
                targetPitch = (float) Math.toDegrees(Math.atan2(toAim.field_1351, horiz));
            } else {
                // This keeps the same sign convention as the traced branch: negated look yaw
                // relative to the hull, and negated look pitch.
                targetYaw = -(player.method_36454() - vehicle.method_36454());
                targetPitch = -player.method_36455();
            }

            // Hand the aim point to the vehicle in its hull-local frame so the hull can
            // steer toward it.
            {
                // This offset is measured from the vehicle origin, not from the gun pivot used
                // above.
                double originDx = target.field_1352 - vehicle.method_23317();
                double originDz = target.field_1350 - vehicle.method_23321();
                double originHoriz = Math.hypot(originDx, originDz);
                // With the point straight above or below the origin, setAimHullLocal is skipped
                // and the previous hull-local aim stays in effect.
                if (originHoriz > 0.001) {
                    double hullRelYawRad = Math.toRadians(net.minecraft.class_3532.method_15393(
                            (float) (Math.toDegrees(Math.atan2(-originDx, originDz)) - vehicle.method_36454())));
                    // This rotates the world offset into the hull frame. Example: at hull heading
                    // 0 the pair equals the world offset, (-10, 0) for a point 10 m toward -X.
                    vehicle.setAimHullLocal((float) (-originHoriz * Math.sin(hullRelYawRad)),
                                            (float) ( originHoriz * Math.cos(hullRelYawRad)));
                }
            }

            // Step turret yaw and gun pitch toward the targets at the resolved traverse
            // rates (deg/s converted to deg/tick), then clamp to the mount limits.
            TurretAim.Rates rates = TurretAim.resolveRates(vehicle.getBlueprint(), com.braberex.wtmc.WTMCMod.partRegistry());
            // This assumes 20 ticks per second. Example: 40 deg/s gives 2° per tick.
            float yawPerTick   = rates.yawRateDegS()   / 20f;
            float pitchPerTick = rates.pitchRateDegS() / 20f;

            if (mounts.hasTurret()) {
                    // Yaw may take the wrapped path only when the mount is free; pitch never
                    // wraps.
                    float newYaw = TurretAim.rateLimitedFollow(
                            vehicle.getTurretYaw(), targetYaw, yawPerTick, mounts.yawIsFree());
                    // Clamping after the step means a target outside the range parks the turret at
                    // the limit.
                    newYaw = TurretAim.clamp(newYaw, mounts.yawRange());
                    vehicle.setTurretYawLocal(newYaw);
            }
            if (mounts.hasGun()) {
                    float newPitch = TurretAim.rateLimitedFollow(
                            vehicle.getGunPitch(), targetPitch, pitchPerTick, false);
                    newPitch = TurretAim.clamp(newPitch, mounts.pitchRange());
                    vehicle.setGunPitchLocal(newPitch);
            }

            // Axes without a turret / gun mount fall back to the root part's animated groups.
            if (!mounts.hasTurret() || !mounts.hasGun()) {
                TurretAim.AnimatedAim anim = TurretAim.resolveAnimatedAim(vehicle.getBlueprint(), com.braberex.wtmc.WTMCMod.partRegistry());
                if (!mounts.hasTurret() && anim.hasYaw()) {
                        // An animated yaw group without a range is treated as free-turning.
                        boolean wrap = anim.yawRange() == null;
                        float newYaw = TurretAim.rateLimitedFollow(
                                vehicle.getTurretYaw(), targetYaw, yawPerTick, wrap);
                        newYaw = TurretAim.clamp(newYaw, anim.yawRange());
                        vehicle.setTurretYawLocal(newYaw);
                }
                if (!mounts.hasGun() && anim.hasPitch()) {
                        float newPitch = TurretAim.rateLimitedFollow(
                                vehicle.getGunPitch(), targetPitch, pitchPerTick, false);
                        newPitch = TurretAim.clamp(newPitch, anim.pitchRange());
                        vehicle.setGunPitchLocal(newPitch);
                }
            }
        }

        // This is reached only while driving seat 0 of a vehicle that is neither destroyed nor
        // gunnery-disabled.
        handleFireAndShellSwitch(client, player, vehicle);
        handleExtinguishAndRepair(client);
        handleBombRelease();
        handleLockToggle();
    }

    /** Sends a {@code LockTogglePayload} for every press of the lock key. */
    private static void handleLockToggle() {
        // Each queued press produces one packet, and the queue is empty afterward.
        while (com.braberex.wtmc.client.input.EditKeyBindings.LOCK.method_1436()) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new com.braberex.wtmc.networking.LockTogglePayload());
        }
    }

    /** Sends a {@code BombReleasePayload} for every press of the bomb-release key. */
    private static void handleBombRelease() {
        while (com.braberex.wtmc.client.input.EditKeyBindings.BOMB_RELEASE.method_1436()) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new com.braberex.wtmc.networking.BombReleasePayload());
        }
    }

    /**
     * Sends an {@code ExtinguishPayload} for every press of the extinguish key, and every
     * tick a {@code RepairPayload} carrying whether the repair key is held.
     */
    private static void handleExtinguishAndRepair(net.minecraft.class_310 client) {
        while (com.braberex.wtmc.client.input.EditKeyBindings.EXTINGUISH.method_1436()) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new com.braberex.wtmc.networking.ExtinguishPayload());
        }
        // Sent every tick, held or not, so a release reaches the server without a separate packet.
        boolean repairDown = com.braberex.wtmc.client.input.EditKeyBindings.REPAIR.method_1434();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
            new com.braberex.wtmc.networking.RepairPayload(repairDown));
    }

    /** Most recent rangefinder reading in metres, {@code -1} when there is none. */
    private static double lastMeasuredDistanceM = -1.0;

    /** The most recent rangefinder reading in metres; {@code -1} means no reading. */
    public static double lastMeasuredDistanceM() { return lastMeasuredDistanceM; }

    /**
     * Maximum range (metres) of the first rangefinder module found on {@code v}'s
     * blueprint, or {@code 0} when it has none.
     */
    private static double resolveRangefinderRangeM(VehicleEntity v) {
        var bp = v.getBlueprint();
        if (bp == null) return 0.0;
        // The first module with a rangefinder in the map's iteration order wins; later ones are
        // ignored.
        for (var entry : bp.modules().values()) {
            var def = com.braberex.wtmc.WTMCMod.partRegistry().resolve(entry.module());
            if (def != null && def.rangefinder() != null) {
                return def.rangefinder().maxRangeM();
            }
        }
        return 0.0;
    }

    /**
     * World-space position of the gun pivot. The local pivot is taken, in order of
     * preference, from the root part's primary muzzle animated group, from the seat
     * transform of the gun node, or defaults to 2 m above the vehicle origin; it is then
     * rotated by the vehicle's yaw, pitch and roll.
     */
    private static net.minecraft.class_243 gunPivotWorld(VehicleEntity v, TurretAim.Mounts mounts) {
        var bp = v.getBlueprint();
        var reg = com.braberex.wtmc.WTMCMod.partRegistry();
        org.joml.Vector3f local = null;
        // A missing blueprint, registry or root skips both lookups and falls through to the 2 m
        // default.
        if (bp != null && reg != null && bp.root() != null) {
            var rootEntry = bp.parts().get(bp.root());
            var rootDef = rootEntry == null ? null : reg.resolve(rootEntry.part());
            if (rootDef != null && !rootDef.animatedGroups().isEmpty()) {
                String gunGroup = com.braberex.wtmc.part.AnimatedGroupPose
                    .primaryMuzzleGroup(rootDef.animatedGroups()).orElse(null);
                PartDef.AnimatedGroupDef chosen = gunGroup == null ? null
                    : rootDef.animatedGroups().get(gunGroup);
                if (chosen != null && chosen.pivot() != null) {
                    double[] p = chosen.pivot();
                    // The pivot array must hold at least three values.
                    local = new org.joml.Vector3f((float) p[0], (float) p[1], (float) p[2]);
                }
            }
            if (local == null && mounts.gunNodeKey() != null) {
                org.joml.Matrix4f pose = v.getOrResolveSeatTransforms(reg).get(mounts.gunNodeKey());
                if (pose != null) {
                    // Transforming the origin picks out the translation of the gun node's seat
                    // transform.
                    local = pose.transformPosition(new org.joml.Vector3f());
                }
            }
        }
        if (local == null) local = new org.joml.Vector3f(0f, 2f, 0f);
        // Body pitch and roll are applied as well as yaw, so the pivot follows the hull on slopes.
        org.joml.Vector3f rot = VehicleOrientation.rotate(
            local, v.method_36454(), v.getBodyPitch(), v.getRoll());
        return new net.minecraft.class_243(
            v.method_23317() + rot.x, v.method_23318() + rot.y, v.method_23321() + rot.z);
    }

    /**
     * Sends the held state of the attack key as a {@code FirePayload} every tick (and an
     * {@code MgFirePayload(false)}), a {@code SwitchShellPayload(-1)} for every press of
     * the shell-switch key, and routes the hotbar keys to weapon selection.
     */
    private static void handleFireAndShellSwitch(net.minecraft.class_310 client, net.minecraft.class_746 player,
                                                 VehicleEntity vehicle) {
        // The held state goes out every tick, so releasing the key reaches the server as
        // FirePayload(false).
        boolean held = client.field_1690.field_1886.method_1434();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
            new com.braberex.wtmc.networking.FirePayload(held));
        // This handler never sends MgFirePayload(true).
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
            new com.braberex.wtmc.networking.MgFirePayload(false));
        if (held) logFireSendDiagnosticOnce();
        while (com.braberex.wtmc.client.input.EditKeyBindings.SWITCH_SHELL.method_1436()) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new com.braberex.wtmc.networking.SwitchShellPayload(-1));
        }
        hijackHotbarWeaponGroupSelect(client, vehicle);
    }

    /**
     * Drains the hotbar key presses into weapon selection. With Alt held the slot index
     * goes out as a {@code SwitchWeaponPayload}; air and sea vehicles get it as a
     * {@code SwitchShellPayload}; other vehicles pick the matching entry of
     * {@code WeaponSlotLayout.flatten} and send both its group and shell index.
     */
    private static void hijackHotbarWeaponGroupSelect(net.minecraft.class_310 client, VehicleEntity vehicle) {
        // Alt is read from the raw window state once per tick.
        long windowHandle = client.method_22683().method_4490();
        // Alt is read directly from the window rather than through a key binding.
        boolean altHeld = org.lwjgl.glfw.GLFW.glfwGetKey(windowHandle, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT) == org.lwjgl.glfw.GLFW.GLFW_PRESS
            || org.lwjgl.glfw.GLFW.glfwGetKey(windowHandle, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
        for (int slot = 0; slot < client.field_1690.field_1852.length; slot++) {
            // Draining consumes every press of this hotbar key, so later readers of the same
            // binding see none this tick.
            while (client.field_1690.field_1852[slot].method_1436()) {
                if (altHeld) {
                    net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new com.braberex.wtmc.networking.SwitchWeaponPayload(slot));
                } else if (vehicle.isAirClass() || vehicle.isSeaClass()) {
                    net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new com.braberex.wtmc.networking.SwitchShellPayload(slot));
                } else {
                    java.util.List<com.braberex.wtmc.combat.WeaponSlotLayout.Choice> choices =
                        com.braberex.wtmc.combat.WeaponSlotLayout.flatten(
                            vehicle.getWeaponTypeNames(), vehicle::getWeaponShellNamesForGroup);
                    // A slot beyond the flattened list drops the press without sending anything.
                    if (slot < choices.size()) {
                        var pick = choices.get(slot);
                        // Select the group and the specific shell the chosen entry stands for.
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                            new com.braberex.wtmc.networking.SwitchWeaponPayload(pick.groupIndex()));
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                            new com.braberex.wtmc.networking.SwitchShellPayload(pick.shellIndex()));
                    }
                }
            }
        }
    }

    /**
     * Traces from {@code eye} to {@code end} against blocks, then entities (ignoring
     * spectators, vehicles and anything belonging to {@code ownVehicle}), then vehicles,
     * keeping the nearest hit.
     */
    private static AimTrace traceAimTarget(net.minecraft.class_310 client, net.minecraft.class_746 player,
            VehicleEntity ownVehicle, net.minecraft.class_243 eye, net.minecraft.class_243 end) {
        var blockHit = client.field_1687.method_17742(new net.minecraft.class_3959(
            eye, end, net.minecraft.class_3959.class_3960.field_17558,
            net.minecraft.class_3959.class_242.field_1348, player));
        boolean hit = blockHit.method_17783() == net.minecraft.class_239.class_240.field_1332;
        // With no block hit, the entity search runs all the way to the ray end.
        net.minecraft.class_243 best = hit ? blockHit.method_17784() : end;
        double bestDSq = eye.method_1025(best);
        // The search box is the eye-to-endpoint box grown by 1 on every side, and only entities
        // nearer than the current best count.
        net.minecraft.class_3966 entityHit = net.minecraft.class_1675.method_18075(player, eye, best,
            new net.minecraft.class_238(eye, best).method_1014(1.0), e -> e.method_5863()
                && !e.method_7325()
                && !(e instanceof VehicleEntity)
                && !belongsToVehicle(e, ownVehicle),
            bestDSq);
        if (entityHit != null) {
            best = entityHit.method_17784();
            bestDSq = eye.method_1025(best);
            hit = true;
        }
        VehicleSweep.Hit sweep = VehicleSweep.sweep(client.field_1687, eye, hit ? best : end, player, ownVehicle);
        if (sweep != null) {
            double d = eye.method_1025(sweep.worldPos());
            // On an exact tie the vehicle hit replaces the block or entity hit.
            if (d <= bestDSq) { best = sweep.worldPos(); hit = true; }
        }
        return new AimTrace(best, hit);
    }

    private static boolean belongsToVehicle(net.minecraft.class_1297 e, VehicleEntity own) {
        if (own == null) return false;
        // This covers the vehicle itself, its seats, and any entity riding one of its seats.
        if (e == own) return true;
        if (e instanceof SeatEntity s) return s.getParentVehicle() == own;
        return e.method_5854() instanceof SeatEntity s && s.getParentVehicle() == own;
    }

    /** Aim point and whether the ray hit anything. */
    @Environment(EnvType.CLIENT)
    private record AimTrace(net.minecraft.class_243 point, boolean hit) {}

    /** The {@link VehicleEntity} the local player drives from seat 0, or null. */
    private static VehicleEntity drivenVehicleOf(net.minecraft.class_746 player) {
        if (!(player.method_5854() instanceof SeatEntity seat)) return null;
        // Only seat 0 counts as driving; other seats return null and the aim is reset.
        if (seat.getSeatIndex() != 0) return null;
        return seat.getParentVehicle();
    }
}
