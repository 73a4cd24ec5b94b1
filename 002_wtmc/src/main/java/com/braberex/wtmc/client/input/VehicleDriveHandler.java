package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.networking.PacketCtrlVehicle;
import com.braberex.wtmc.vehicle.GroundPhysics;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleStats;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Client-side driving for ground vehicles. Reads the held throttle/steer keys
 * while the local player sits in seat 0, runs a local predicted speed/turn and
 * movement, and reports the result to the server with {@link PacketCtrlVehicle}.
 */
@Environment(EnvType.CLIENT)
public final class VehicleDriveHandler {
    private VehicleDriveHandler() {}

    /**
     * Client-wide prediction state for the one vehicle being driven. It is reseeded whenever
     * driving stops for a tick.
     */
    private static double localSpeed = 0.0;
    private static double verticalVelocity = 0.0;
    private static boolean seeded = false;
    private static VehicleEntity lastControlledVehicle = null;

    /**
     * After this, the next driven tick restarts prediction from the vehicle's own speed. The
     * attitude override is dropped so the vehicle falls back to its non-local state.
     */
    private static void resetSeeded() {
        seeded = false;
        if (lastControlledVehicle != null) {
            lastControlledVehicle.clearLocalAttitudeOverride();
            lastControlledVehicle = null;
        }
    }

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(VehicleDriveHandler::onTick);
    }

    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            resetSeeded();
            return;
        }

        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null) {
            resetSeeded();
            return;
        }
        // Air and sea vehicles aren't driven here; cede to them and drop our
        // override.
        if (vehicle.isAirClass() || vehicle.isSeaClass()) {
            resetSeeded();
            return;
        }
        // Destroyed or immobilised vehicles can't be driven: drop the local
        // override and send nothing.
        if (vehicle.isDestroyed() || vehicle.isMobilityDisabled()) {
            resetSeeded();
            return;
        }

        // Seeding from the vehicle's speed avoids a jump to zero or to a previous vehicle's stale
        // speed on mounting.
        if (!seeded) {
            localSpeed = vehicle.getSpeed();
            // Vertical motion starts from rest.
            verticalVelocity = 0.0;
            seeded = true;
        }
        lastControlledVehicle = vehicle;

        // Opposing keys cancel: forward and back held together give 0.
        double throttle = axis(client.field_1690.field_1894.method_1434(), client.field_1690.field_1881.method_1434());
        double steer = axis(client.field_1690.field_1849.method_1434(), client.field_1690.field_1913.method_1434());

        // Engine damage halves throttle authority.
        if (vehicle.isEnginePowerHalved()) {
            // Full throttle of 1.0 becomes 0.5, and reverse becomes -0.5.
            throttle *= 0.5;
        }

        VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());
        GroundPhysics.Result result = GroundPhysics.integrate(
                localSpeed, vehicle.method_36454(), throttle, steer, stats, vehicle.method_24828());
        localSpeed = result.speed();

        // Yaw: predicted now so the model faces where you're steering this frame.
        float newYaw = result.yaw();
        vehicle.method_36456(newYaw);
        vehicle.method_5636(newYaw);
        vehicle.setSteerLocal((float) steer);

        // Movement: gravity inline. Clamp downward velocity to keep the
        // integrated position inside a sane envelope.
        verticalVelocity = Math.max(-1.0, (verticalVelocity - 0.08) * 0.98);

        class_243 move = new class_243(result.movement().x, verticalVelocity, result.movement().z);
        // Velocity is set first, then the move runs through collision.
        vehicle.method_18799(move);
        vehicle.method_5784(class_1313.field_6308, move);
        // Zeroed only after the collided move reports ground. Each grounded tick restarts gravity
        // at -0.0784, which keeps the hull pressed down.
        if (vehicle.method_24828()) {
            verticalVelocity = 0.0;
        }

        // Runs after the move so pitch comes from the new position, and before the packet so the
        // packet carries it.
        vehicle.integrateTerrainPitch();
        // Publish the terrain-derived pitch locally.
        vehicle.setBodyPitchLocal(vehicle.getSyncedBodyPitch());

        // Report the predicted state to the server.
        float localPitch = vehicle.getBodyPitch();
        ClientPlayNetworking.send(new PacketCtrlVehicle(
                vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321(),
                newYaw, localPitch,
                (float) result.speed(), (float) throttle, (float) steer,
                vehicle.getTurretYaw(), vehicle.getGunPitch()));
    }

    private static VehicleEntity drivenVehicleOf(class_746 player) {
        if (!(player.method_5854() instanceof SeatEntity seat)) return null;
        if (seat.getSeatIndex() != 0) return null;
        return seat.getParentVehicle();
    }

    private static double axis(boolean positive, boolean negative) {
        if (positive == negative) return 0.0;
        return positive ? 1.0 : -1.0;
    }
}
