/*
 * Drives the local player's ship while they sit in seat 0 of a sea-class vehicle that is neither
 * destroyed nor mobility-disabled. On each client tick it reads two vanilla key axes and runs
 * ShipPhysics from a velocity and roll/pitch rates kept in static fields. It writes the resulting
 * yaw, roll, pitch and movement straight onto the vehicle, then sends them to the server. That
 * carried state is seeded from the vehicle's own motion on the first controlled tick and cleared
 * by resetSeeded whenever control lapses.
 */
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
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3f;

/**
 * Client-side driver for sea-class vehicles. Each tick we read movement keys,
 * integrate {@link ShipPhysics} for instant local feedback, push the
 * resulting motion onto the vehicle, and reuse {@link PacketCtrlVehicle} to
 * send the new state to the server. The seat's mouse-look still drives the
 * player camera independently, while throttle/rudder drive the boat.
 */
@Environment(EnvType.CLIENT)
public final class ShipDriveHandler {

    private ShipDriveHandler() {}

    /**
     * Local velocity carried from tick to tick; it is replaced by the integrator's output and has
     * its vertical part zeroed when the hull floats.
     */
    private static Vector3f velocity = new Vector3f(0f, 0f, 0f);
    /**
     * Angular rates fed back into the next ShipPhysics call; they start at zero on every seed, so
     * the hull does not inherit old rocking.
     */
    private static double rollRateDegPerTick = 0.0;
    private static double pitchRateDegPerTick = 0.0;
    private static boolean seeded = false;

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(ShipDriveHandler::onTick);
    }

    /**
     * Remembered only so resetSeeded can clear this vehicle's local attitude override once control
     * ends.
     */
    private static VehicleEntity lastControlledVehicle = null;

    /**
     * The guard order matters: every early exit goes through resetSeeded, so the next controlled
     * tick reseeds from the vehicle's live motion.
     */
    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) { resetSeeded(); return; }
        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null || !vehicle.isSeaClass()) { resetSeeded(); return; }
        if (vehicle.isDestroyed() || vehicle.isMobilityDisabled()) { resetSeeded(); return; }
        // Seeding from the entity's current motion keeps the first integrated tick continuous with
        // whatever the server last applied.
        if (!seeded) {
            velocity = new Vector3f((float) vehicle.method_18798().field_1352,
                (float) vehicle.method_18798().field_1351, (float) vehicle.method_18798().field_1350);
            rollRateDegPerTick = 0.0;
            pitchRateDegPerTick = 0.0;
            seeded = true;
        }
        lastControlledVehicle = vehicle;

        // W/S = forward/backward; D/A = steer right/left.
        double gasIn = axis(client.field_1690.field_1894.method_1434(),
            client.field_1690.field_1881.method_1434());
        double steerIn = axis(client.field_1690.field_1849.method_1434(),
            client.field_1690.field_1913.method_1434());

        VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());
        List<ShipPhysics.SamplePoint> samples =
            vehicle.sampleHullWaterPoints(WTMCMod.partRegistry());
        // Yaw, roll and pitch come from the vehicle each tick, while the rates and velocity come
        // from this handler's carried state.
        ShipPhysics.Result r = ShipPhysics.integrate(velocity,
            vehicle.method_36454(), vehicle.getRoll(), vehicle.getBodyPitch(),
            rollRateDegPerTick, pitchRateDegPerTick,
            gasIn, steerIn, stats, samples);
        velocity = r.velocity();
        rollRateDegPerTick = r.rollRateDegPerTick();
        pitchRateDegPerTick = r.pitchRateDegPerTick();

        vehicle.method_36456(r.yaw());
        vehicle.method_5636(r.yaw());
        vehicle.setRollLocal(r.roll());
        vehicle.setBodyPitchLocal(r.pitch());
        // The same vector is stored as the entity's motion and used to move it now, so the rider
        // and camera follow without waiting for the server.
        class_243 newMotion = new class_243(
            r.movement().x, r.movement().y, r.movement().z);
        vehicle.method_18799(newMotion);
        vehicle.method_5784(class_1313.field_6308, newMotion);
        // Drop the vertical velocity when the hull is floated on the water
        // surface.
        if (vehicle.applyBoatFloat()) {
            velocity = new Vector3f(velocity.x, 0f, velocity.z);
        }

        // Throttle and steer go in the gas/steer slots; the aircraft-only
        // fields stay zero.
        ClientPlayNetworking.send(new PacketCtrlVehicle(
            vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321(),
            r.yaw(), r.pitch(), (float) r.velocity().length(),
            (float) gasIn, (float) steerIn,
            vehicle.getTurretYaw(), vehicle.getGunPitch(),
            r.roll(),
            0f, 0f,
            false));
    }

    /**
     * Calling this repeatedly is harmless: after the first call there is no vehicle left to clear.
     */
    private static void resetSeeded() {
        seeded = false;
        rollRateDegPerTick = 0.0;
        pitchRateDegPerTick = 0.0;
        if (lastControlledVehicle != null) {
            lastControlledVehicle.clearLocalAttitudeOverride();
            lastControlledVehicle = null;
        }
    }

    /**
     * Only the seat-0 occupant drives; riders in other seats get null and therefore never
     * integrate or send packets.
     */
    private static VehicleEntity drivenVehicleOf(class_746 player) {
        if (player.method_5854() instanceof SeatEntity seat) {
            if (seat.getSeatIndex() != 0) return null;
            return seat.getParentVehicle();
        }
        return null;
    }

    /**
     * For example, plus held and minus released gives 1.0, and the reverse gives -1.0.
     */
    private static double axis(boolean plus, boolean minus) {
        if (plus == minus) return 0;
        return plus ? 1.0 : -1.0;
    }
}
