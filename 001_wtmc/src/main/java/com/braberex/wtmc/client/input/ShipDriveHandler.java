package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.networking.PacketCtrlVehicle;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.ShipPhysics;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleStats;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3f;

/**
 * Client-side predictive driver for sea vehicles. Each tick it seeds from the vehicle, simulates
 * with {@link ShipPhysics}, writes the result locally and sends it to the server.
 *
 * <p>
 * Throttle and steering come from the vanilla forward/back and left/right movement keys. When
 * the boat float applies, or the hull rests on the ground, the vertical velocity is settled to
 * zero after the move.
 *
 * <p>
 * Active only when the local client is riding a SEA-class vehicle as the driver (seat 0).
 */
@Environment(EnvType.CLIENT)
public final class ShipDriveHandler {

    private ShipDriveHandler() {
    }

    private static Vector3f velocity = new Vector3f(0f, 0f, 0f);
    private static double rollRateDegPerTick = 0.0;
    private static double pitchRateDegPerTick = 0.0;
    private static boolean seeded = false;
    private static VehicleEntity lastControlledVehicle = null;

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(ShipDriveHandler::onTick);
    }

    /**
     * Every exit drops the seeded state, so the next valid tick seeds again from the vehicle's own
     * velocity.
     */
    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            resetSeeded();
            return;
        }
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null || !vehicle.isSeaClass()) {
            resetSeeded();
            return;
        }
        // Stop predicting when the vehicle has lost its mobility.
        if (vehicle.isDestroyed() || vehicle.isMobilityDisabled()) {
            resetSeeded();
            return;
        }
        // Seeding happens once per control session. After that, the velocity comes only from the
        // physics result as the move leaves it and the float adjustment below.
        if (!seeded) {
            velocity = new Vector3f(
                (float) vehicle.method_18798().field_1352,
                (float) vehicle.method_18798().field_1351,
                (float) vehicle.method_18798().field_1350
            );
            rollRateDegPerTick = 0.0;
            pitchRateDegPerTick = 0.0;
            seeded = true;
        }
        lastControlledVehicle = vehicle;

        // The first key gives +1 and the second gives -1. Holding both cancels to 0.
        double throttle = axis(client.field_1690.field_1894.method_1434(), client.field_1690.field_1881.method_1434());
        double steer = axis(client.field_1690.field_1849.method_1434(), client.field_1690.field_1913.method_1434());

        VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());
        // Hull water sample points are recomputed every tick from the vehicle's current state.
        List<ShipPhysics.SamplePoint> samples = vehicle.sampleHullWaterPoints(WTMCMod.partRegistry());
        ShipPhysics.Result result = ShipPhysics.integrate(
            velocity,
            vehicle.method_36454(),
            vehicle.getRoll(),
            vehicle.getBodyPitch(),
            rollRateDegPerTick,
            pitchRateDegPerTick,
            throttle,
            steer,
            stats,
            samples
        );
        velocity = result.velocity();
        rollRateDegPerTick = result.rollRateDegPerTick();
        pitchRateDegPerTick = result.pitchRateDegPerTick();

        vehicle.method_36456(result.yaw());
        vehicle.method_5636(result.yaw());
        // Visual heel for the local client too.
        vehicle.setRollLocal(result.roll());
        // Local hull pitch for the next predicted tick.
        vehicle.setBodyPitchLocal(result.pitch());

        class_243 move = new class_243(result.movement().x, result.movement().y, result.movement().z);
        vehicle.method_18799(move);
        vehicle.method_5784(class_1313.field_6308, move);
        // Take back the velocity as the move left it, including any collision response.
        velocity = new Vector3f(
            (float) vehicle.method_18798().field_1352,
            (float) vehicle.method_18798().field_1351,
            (float) vehicle.method_18798().field_1350
        );

        // When the float applies, or the hull rests on the ground, drop the vertical velocity after the move.
        if (vehicle.applyBoatFloat() || vehicle.method_24828()) {
            velocity = new Vector3f(velocity.x, 0f, velocity.z);
        }

        // Stream the resulting state to the server; throttle display, rotor spin and stall are
        // unused for ships.
        ClientPlayNetworking.send(
            new PacketCtrlVehicle(
                vehicle.method_23317(),
                vehicle.method_23318(),
                vehicle.method_23321(),
                result.yaw(),
                result.pitch(),
                vehicle.method_24828() ? velocity.length() : result.velocity().length(),
                (float) throttle,
                (float) steer,
                vehicle.getTurretYaw(),
                vehicle.getGunPitch(),
                result.roll(),
                0f,
                0f,
                false,
                vehicle.getAimHullX(),
                vehicle.getAimHullZ()
            )
        );
    }

    /**
     * The velocity is left as it is, because the next seeding overwrites it.
     */
    private static void resetSeeded() {
        seeded = false;
        rollRateDegPerTick = 0.0;
        pitchRateDegPerTick = 0.0;
        // Drop any local-only attitude override on the last controlled vehicle.
        if (lastControlledVehicle != null) {
            lastControlledVehicle.clearLocalAttitudeOverride();
            lastControlledVehicle = null;
        }
    }

    private static VehicleEntity drivenVehicleOf(class_746 player) {
        class_1297 vehicle = player.method_5854();
        if (vehicle instanceof SeatEntity seat) {
            if (seat.getSeatIndex() != 0) return null;
            return seat.getParentVehicle();
        }
        return null;
    }

    private static double axis(boolean positive, boolean negative) {
        if (positive == negative) return 0.0;
        return positive ? 1.0 : -1.0;
    }
}
