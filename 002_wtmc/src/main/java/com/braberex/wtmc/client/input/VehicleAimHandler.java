package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.networking.BombReleasePayload;
import com.braberex.wtmc.networking.ExtinguishPayload;
import com.braberex.wtmc.networking.FirePayload;
import com.braberex.wtmc.networking.LockTogglePayload;
import com.braberex.wtmc.networking.MgFirePayload;
import com.braberex.wtmc.networking.RepairPayload;
import com.braberex.wtmc.networking.SwitchShellPayload;
import com.braberex.wtmc.networking.SwitchWeaponPayload;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.TurretAim;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleOrientation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side aiming for any vehicle the local player is driving as seat 0.
 * Turns the crosshair ray into a turret yaw / gun pitch target and sends the
 * fire, shell, weapon, extinguish, repair, bomb and lock inputs.
 *
 * How fast the parts are allowed to swing is driven by {@link TurretAim}.
 */
@Environment(EnvType.CLIENT)
public final class VehicleAimHandler {
    private VehicleAimHandler() {}

    /**
     * Cooldown for the INFO diagnostics around firing. Avoids log spam while
     * the key is held (every tick would otherwise produce a line).
     */
    private static long lastFireSendDiagnosticTick = Long.MIN_VALUE;
    private static final long FIRE_SEND_DIAGNOSTIC_COOLDOWN_TICKS = 100L; // 5s

    /**
     * Shares lastFireSendDiagnosticTick with logDiagnosticGateBlocked, so either message silences
     * both for the cooldown. The clock is wall time divided by 50 ms, so 100 "ticks" is about 5000
     * ms whatever the real tick rate.
     */
    private static void logFireSendDiagnosticOnce() {
        long now = System.currentTimeMillis() / 50L; // approx tick clock
        // Long.MIN_VALUE marks "never logged". It is tested first because now minus Long.MIN_VALUE
        // would overflow to a negative number and suppress the first line.
        if (lastFireSendDiagnosticTick != Long.MIN_VALUE
                && now - lastFireSendDiagnosticTick < FIRE_SEND_DIAGNOSTIC_COOLDOWN_TICKS) return;
        lastFireSendDiagnosticTick = now;
        WTMCMod.LOGGER.info("[wtmc] client sent FirePayload(true) (attackKey held while seat-0 driving)");
    }

    private static void logDiagnosticGateBlocked(VehicleEntity vehicle) {
        long now = System.currentTimeMillis() / 50L;
        if (lastFireSendDiagnosticTick != Long.MIN_VALUE
                && now - lastFireSendDiagnosticTick < FIRE_SEND_DIAGNOSTIC_COOLDOWN_TICKS) return;
        lastFireSendDiagnosticTick = now;
        WTMCMod.LOGGER.info("[wtmc] attackKey held but VehicleAimHandler.onTick bailed out before sending FirePayload: isDestroyed={}, isGunneryDisabled={}",
                vehicle.isDestroyed(), vehicle.isGunneryDisabled());
    }

    private static VehicleEntity lastControlledVehicle = null;

    /** Minimum length of the crosshair ray, in metres. */
    private static final double AIM_CONVERGE_RANGE_M = 300.0;

    /**
     * Clears the local aim override on the vehicle last aimed, so a vehicle the player left does
     * not keep a stale client-only aim. Also blanks the range readout.
     */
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

    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            resetAimTarget();
            return;
        }

        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) {
            resetAimTarget();
            return;
        }
        if (vehicle.isDestroyed() || vehicle.isGunneryDisabled()) {
            // Log why a held attack key isn't firing.
            if (client.field_1690.field_1886.method_1434()) logDiagnosticGateBlocked(vehicle);
            resetAimTarget();
            return;
        }
        // Remembered only so resetAimTarget can later clear this vehicle's override.
        lastControlledVehicle = vehicle;

        TurretAim.Mounts mounts = TurretAim.findMounts(vehicle.getBlueprint(), WTMCMod.partRegistry());

        // Hull-relative view angles, kept only when the target sits almost straight above or below
        // the pivot and yaw from the ray is undefined.
        float targetYaw = -(player.method_36454() - vehicle.method_36454());
        float targetPitch = -player.method_36455();

        // The world crosshair ray, at least AIM_CONVERGE_RANGE_M long and
        // extended to the rangefinder's reach when that is longer.
        var camera = client.field_1773.method_19418();
        class_243 eye = camera.method_71156();
        class_243 look = player.method_5828(1.0f);
        double rangefinderMax = resolveRangefinderRangeM(vehicle);
        // A vehicle without a rangefinder casts 300 m. One with a 2000 m rangefinder casts 2000 m.
        double rayRange = Math.max(AIM_CONVERGE_RANGE_M, rangefinderMax);
        class_243 end = eye.method_1019(look.method_1021(rayRange));
        class_239 hit = client.field_1687.method_17742(new class_3959(
                eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        boolean aimHit = hit.method_17783() == class_239.class_240.field_1332;
        class_243 aimPoint = aimHit ? hit.method_17784() : end;
        // Capped at the rangefinder reach because the ray can be longer. With a 200 m rangefinder
        // the ray is 300 m, so a hit at 250 m reads 200.
        lastMeasuredDistanceM = (rangefinderMax > 0 && aimHit)
                ? Math.min(eye.method_1022(aimPoint), rangefinderMax) : -1.0;
        class_243 pivot = gunPivotWorld(vehicle, mounts);
        // Aiming from the gun pivot rather than the eye removes the camera-to-gun offset. The
        // turret converges on the crosshair point.
        class_243 d = aimPoint.method_1020(pivot);
        double horiz = Math.hypot(d.field_1352, d.field_1350);
        if (horiz > 0.001) {
            // Uses the Minecraft yaw convention: 0 faces +Z and +90 faces -X. An offset of (-10,
            // 0, 0) gives atan2(10, 0) = 90.
            float aimYawMc = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
            targetYaw = -class_3532.method_15393(aimYawMc - vehicle.method_36454());
            targetPitch = (float) Math.toDegrees(Math.atan2(d.field_1351, horiz));
        }

        // Authored traverse rates, applied as per-tick caps.
        TurretAim.Rates rates = TurretAim.resolveRates(vehicle.getBlueprint(), WTMCMod.partRegistry());
        // Authored rates are per second at 20 ticks per second, so 40 deg/s allows 2 degrees per
        // tick.
        float yawPerTick = rates.yawRateDegS() / 20.0f;
        float pitchPerTick = rates.pitchRateDegS() / 20.0f;

        if (mounts.hasTurret()) {
            // Yaw takes the short way round only when the mount is free. Pitch never wraps. The
            // clamp that follows keeps the result inside the authored range even after wrapping.
            float newYaw = TurretAim.rateLimitedFollow(
                    vehicle.getTurretYaw(), targetYaw, yawPerTick, mounts.yawIsFree());
            newYaw = TurretAim.clamp(newYaw, mounts.yawRange());
            vehicle.setTurretYawLocal(newYaw);
        }
        if (mounts.hasGun()) {
            float newPitch = TurretAim.rateLimitedFollow(
                    vehicle.getGunPitch(), targetPitch, pitchPerTick, false);
            newPitch = TurretAim.clamp(newPitch, mounts.pitchRange());
            vehicle.setGunPitchLocal(newPitch);
        }

        // Fallback for blueprints whose turret/gun mounts can't be resolved:
        // drive the animated aim groups instead, rate-limited the same way.
        if (!mounts.hasTurret() || !mounts.hasGun()) {
            TurretAim.AnimatedAim anim = TurretAim.resolveAnimatedAim(vehicle.getBlueprint(), WTMCMod.partRegistry());
            if (!mounts.hasTurret() && anim.hasYaw()) {
                // An animated group with no yaw range is treated as fully free, so its follow
                // wraps.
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

        handleFireAndShellSwitch(client, player, vehicle);
        handleExtinguishAndRepair(client);
        handleBombRelease();
        handleLockToggle();
    }

    private static void handleLockToggle() {
        // Consume the rising press; one packet per press.
        while (EditKeyBindings.LOCK.method_1436()) {
            ClientPlayNetworking.send(new LockTogglePayload());
        }
    }

    private static void handleBombRelease() {
        // Consume the rising press; one packet per press.
        while (EditKeyBindings.BOMB_RELEASE.method_1436()) {
            ClientPlayNetworking.send(new BombReleasePayload());
        }
    }

    private static void handleExtinguishAndRepair(class_310 client) {
        // Drain both edge-triggered and level-triggered keys.
        while (EditKeyBindings.EXTINGUISH.method_1436()) {
            ClientPlayNetworking.send(new ExtinguishPayload());
        }
        // Hold-to-repair: send 'held=true' every tick while down, 'held=false'
        // on release.
        ClientPlayNetworking.send(new RepairPayload(EditKeyBindings.REPAIR.method_1434()));
    }

    /**
     * Last client-side rangefinder measurement, for the ranging readout.
     * -1 when no rangefinder part is present, the aim ray missed, or the
     * player isn't aiming a vehicle.
     */
    private static double lastMeasuredDistanceM = -1.0;

    public static double lastMeasuredDistanceM() {
        return lastMeasuredDistanceM;
    }

    /** Max range of the first rangefinder module on the blueprint, or 0 when there is none. */
    private static double resolveRangefinderRangeM(VehicleEntity vehicle) {
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null) return 0;
        for (var entry : bp.modules().values()) {
            var def = WTMCMod.partRegistry().resolve(entry.module());
            if (def != null && def.rangefinder() != null) {
                return def.rangefinder().maxRangeM();
            }
        }
        return 0;
    }

    /**
     * World position of the gun pivot: the root's primary muzzle-group pivot,
     * falling back to the gun node's seat transform, then to a fixed offset,
     * rotated by the vehicle's yaw, body pitch and roll.
     */
    private static class_243 gunPivotWorld(VehicleEntity vehicle, TurretAim.Mounts mounts) {
        Blueprint bp = vehicle.getBlueprint();
        PartRegistry registry = WTMCMod.partRegistry();
        Vector3f local = null;
        if (bp != null && registry != null && bp.root() != null) {
            var rootEntry = bp.parts().get(bp.root());
            var rootDef = rootEntry == null ? null : registry.resolve(rootEntry.part());
            if (rootDef != null && !rootDef.animatedGroups().isEmpty()) {
                String gunGroup = AnimatedGroupPose
                        .primaryMuzzleGroup(rootDef.animatedGroups()).orElse(null);
                PartDef.AnimatedGroupDef def = gunGroup == null ? null : rootDef.animatedGroups().get(gunGroup);
                if (def != null && def.pivot() != null) {
                    double[] p = def.pivot();
                    // Only the first three elements of the pivot array are read, as x, y, z.
                    local = new Vector3f((float) p[0], (float) p[1], (float) p[2]);
                }
            }
            if (local == null && mounts.gunNodeKey() != null) {
                Matrix4f t = vehicle.getOrResolveSeatTransforms(registry).get(mounts.gunNodeKey());
                // Transforming the origin extracts the translation of the seat transform.
                if (t != null) local = t.transformPosition(new Vector3f());
            }
        }
        if (local == null) local = new Vector3f(0f, 2f, 0f);
        Vector3f rotated = VehicleOrientation.rotate(
                local, vehicle.method_36454(), vehicle.getBodyPitch(), vehicle.getRoll());
        return new class_243(vehicle.method_23317() + rotated.x, vehicle.method_23318() + rotated.y,
                vehicle.method_23321() + rotated.z);
    }

    private static void handleFireAndShellSwitch(class_310 client, class_746 player,
                                                 VehicleEntity vehicle) {
        // Sending false every tick lets the server see the release on the same tick the key goes
        // up.
        boolean firing = client.field_1690.field_1886.method_1434();
        // Always send, pressed or not.
        ClientPlayNetworking.send(new FirePayload(firing));
        // Machine-gun trigger state.
        ClientPlayNetworking.send(new MgFirePayload(
                VehicleViewHandler.FIRE_MG != null && VehicleViewHandler.FIRE_MG.method_1434()));

        // Emit one info line while the trigger is held, with a cooldown so
        // the log stays readable.
        if (firing) logFireSendDiagnosticOnce();

        while (EditKeyBindings.SWITCH_SHELL.method_1436()) {
            // Uses -1 rather than a slot index, unlike the digit path below.
            ClientPlayNetworking.send(new SwitchShellPayload(-1));
        }

        // The hotbar keys are repurposed while driving: plain digit selects a
        // shell, Alt + digit selects a weapon group.
        hijackHotbarWeaponGroupSelect(client);
    }

    /**
     * Sends SwitchShellPayload(idx) for plain digits, SwitchWeaponPayload(idx)
     * for Alt-held digits, suppressing vanilla's hotbar slot selection in
     * both cases (draining the presses consumes them).
     */
    private static void hijackHotbarWeaponGroupSelect(class_310 client) {
        // Alt is sampled once per tick and applies to every digit press drained in this tick.
        long handle = client.method_22683().method_4490();
        boolean alt = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
        class_304[] hotbarKeys = client.field_1690.field_1852;
        for (int i = 0; i < hotbarKeys.length; i++) {
            // Draining the presses here consumes them, so vanilla never changes the hotbar slot
            // while driving. Index is zero-based: the first hotbar key sends 0.
            while (hotbarKeys[i].method_1436()) {
                if (alt) {
                    ClientPlayNetworking.send(new SwitchWeaponPayload(i));
                } else {
                    ClientPlayNetworking.send(new SwitchShellPayload(i));
                }
            }
        }
    }

    private static VehicleEntity drivenVehicleOf(class_746 player) {
        // Only the seat-0 occupant aims. Other seats and non-seat vehicles return null.
        if (!(player.method_5854() instanceof SeatEntity seat)) return null;
        // Seat 0 is the operator.
        if (seat.getSeatIndex() != 0) return null;
        return seat.getParentVehicle();
    }
}
