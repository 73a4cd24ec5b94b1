package com.braberex.wtmc.client.input;

import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * Pitches the local player's vanilla camera along with the ridden
 * vehicle's body pitch (hill slopes, jumps, ramps) every client tick.
 *
 * <p>{@link AirDriveHandler} drives the camera pitch of aircraft itself,
 * so this handler steps aside for air-class vehicles and while editing.
 *
 * <p>The pitch is applied as a DELTA off the player's current vanilla aim,
 * NOT as an absolute. That means the player's mouse-look still drives the
 * aim, and the body's pitch change is added on top. We cache the
 * previous-tick body pitch and re-base whenever the ridden vehicle changes,
 * so swapping seats between a slope and a plateau doesn't snap the camera.
 */
@Environment(EnvType.CLIENT)
public final class GroundViewTiltHandler {

    private GroundViewTiltHandler() {}

    /**
     * Sentinel meaning no base has been captured. Every early exit restores it, so the next ridden
     * tick re-bases instead of applying a delta.
     */
    private static int lastVehicleId = Integer.MIN_VALUE;
    private static float lastBodyPitch = 0f;

    public static void register() {
        // This runs at the end of the tick, after the drive handlers have updated body pitch at
        // the start.
        ClientTickEvents.END_CLIENT_TICK.register(GroundViewTiltHandler::onTick);
    }

    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) { lastVehicleId = Integer.MIN_VALUE; return; }
        // Unlike the drive handlers, any seat index counts, so passengers tilt too.
        if (!(player.method_5854() instanceof SeatEntity seat)) {
            lastVehicleId = Integer.MIN_VALUE;
            return;
        }
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || vehicle.isEditing() || vehicle.isAirClass()) {
            // Editor mode + flight modes own pitch themselves; do not touch.
            lastVehicleId = Integer.MIN_VALUE;
            return;
        }
        float bodyPitch = vehicle.getBodyPitch();
        if (vehicle.method_5628() != lastVehicleId) {
            // First tick after mounting (or after swapping vehicles) —
            // capture the base and skip the delta so the camera doesn't
            // jump on entry.
            lastVehicleId = vehicle.method_5628();
            lastBodyPitch = bodyPitch;
            return;
        }
        float delta = bodyPitch - lastBodyPitch;
        lastBodyPitch = bodyPitch;
        // lastBodyPitch has already moved, so changes under 1e-4 are dropped rather than
        // accumulated across ticks.
        if (Math.abs(delta) < 1.0e-4f) return;
        // Subtract the body-pitch change so the camera follows the hull as
        // it pitches.
        player.method_36457(class_3532.method_15363(player.method_36455() - delta, -90f, 90f));
    }
}
