package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.networking.PacketCtrlVehicle;
import com.braberex.wtmc.part.PropRotorSpin;
import com.braberex.wtmc.vehicle.FlightPhysics;
import com.braberex.wtmc.vehicle.PlaneMouseInstructor;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleStats;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

import org.joml.Vector3f;

/**
 * Client-side predictive driver for airborne vehicles (planes, helicopters). Each tick it seeds
 * from the vehicle, simulates with {@link FlightPhysics}, writes the result locally and sends it
 * to the server.
 *
 * <p>
 * <b>Active only</b> when the local client is the driver (seat 0) of an air-class vehicle.
 *
 * <p>
 * The display "throttle" channel:
 * <ul>
 *   <li>Plane: the accumulated throttle returned by the plane integration.</li>
 *   <li>Helicopter: integrates {@code W}/{@code S} as collective pitch in {@code [0,1]}; the
 *       display value follows collective directly.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class AirDriveHandler {

    private AirDriveHandler() {
    }

    // The "throttle" we display + integrate for planes.
    private static double accumulatedThrottle = 0.0;
    // Heli-only: continuous collective pitch command built from W/S key hold.
    private static double accumulatedCollective = 0.0;
    // Step rate per tick for heli collective.
    private static final double COLLECTIVE_RAMP_PER_TICK = 0.02;
    // Smoothed effective stick command.
    private static double effectivePitchStick = 0.0;
    private static double effectiveRollStick = 0.0;
    // Plane-only: additive roll commanded by A/D, carried between ticks.
    private static double adRoll = 0.0;
    // Plane-only: the bank the keyboard-turn schedule tracks. Seeded from the real bank and
    // thereafter maintained by the schedule itself.
    private static double turningRoll = 0.0;
    private static boolean seeded = false;
    private static Vector3f localVelocity = new Vector3f(0f, 0f, 0f);

    /** Degrees of view turn that map to a full stick step. */
    private static final float MOUSE_DELTA_TO_STICK_DEG = 8f; // camera turn → stick deflection
    private static final float MOUSE_AXIS_DEAD_ZONE_DEG = 0.15f;
    /** Ignore the smaller axis when one dominates by this ratio (diagonal jitter). */
    private static final double MOUSE_AXIS_DOMINANCE_RATIO = 1.5;
    /** Virtual stick decay per tick for helicopters. */
    private static final double VIRTUAL_STICK_DECAY_PER_TICK = 0.90;
    /** Virtual stick decay per tick for planes. */
    private static final double PLANE_VIRTUAL_STICK_DECAY_PER_TICK = 0.96;
    /** View lock + virtual stick. Cleared when the player dismounts or swaps vehicles. */
    private static boolean wasControlling = false;
    private static float lockBaseYaw = 0f;
    private static float lockBasePitch = 0f;
    /** Virtual stick integrators driven by view motion. */
    private static double virtualStickRoll = 0.0;
    private static double virtualStickPitch = 0.0;
    private static VehicleEntity lastControlledVehicle = null;

    /** Public entry point. Wires the listener; per-tick work is gated on {@code isAirClass()}. */
    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(AirDriveHandler::onTick);
    }

    /**
     * Each early exit resets the prediction state and drops the view lock, so the next controlled
     * tick seeds again from the vehicle and takes a new lock base.
     */
    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            resetSeeded();
            wasControlling = false;
            return;
        }

        VehicleEntity vehicle = drivenVehicleOf(player);
        if (vehicle == null || !vehicle.isAirClass()) {
            resetSeeded();
            wasControlling = false;
            return;
        }
        // Going straight from one seat-0 air vehicle to another resets state here. This branch
        // does not return, so the seeding block below primes from the new vehicle on this same
        // tick.
        if (lastControlledVehicle != null && lastControlledVehicle != vehicle) {
            resetSeeded();
            wasControlling = false;
        }
        if (vehicle.isDestroyed() || vehicle.isMobilityDisabled()) {
            resetSeeded();
            wasControlling = false;
            return;
        }

        // Seeding happens once per control session. After that, localVelocity is fed only by the
        // simulation result, and the vehicle's own velocity is not read again.
        if (!seeded) {
            // Re-prime accumulators from the vehicle's current throttle display.
            accumulatedThrottle = class_3532.method_15350(vehicle.getThrottleDisplay(), 0.0, 1.0);
            accumulatedCollective = class_3532.method_15350(vehicle.getThrottleDisplay(), 0.0, 1.0);
            effectivePitchStick = 0.0;
            effectiveRollStick = 0.0;
            adRoll = 0.0;
            // Inherit the real bank so the schedule starts from it instead of wings-level.
            turningRoll = vehicle.getRoll();
            localVelocity = new Vector3f(
                (float) vehicle.method_18798().field_1352,
                (float) vehicle.method_18798().field_1351,
                (float) vehicle.method_18798().field_1350
            );
            seeded = true;
        }
        // Recorded so resetSeeded can clear the local attitude override on this vehicle once
        // control ends.
        lastControlledVehicle = vehicle;

        boolean isHeli = vehicle.hasRotorMobility();

        // W/S: heli = collective lever; plane = throttle input.
        double throttleOrCollectiveIn = axis(AirKeyBindings.UP.method_1434(), AirKeyBindings.DOWN.method_1434());

        // A/D: heli = lateral strafe; plane = keyboard bank ramp.
        double strafeIn = axis(AirKeyBindings.RIGHT.method_1434(), AirKeyBindings.LEFT.method_1434());

        // By default the view is locked to the craft and mouse motion drives the stick.
        // Holding free look releases the view and zeroes the stick.
        boolean freeLook = AirKeyBindings.FREE_LOOK.method_1434();
        // This must run before the physics. It also snaps the player's view to the vehicle's
        // attitude from the previous tick, because this tick's yaw is applied further down.
        double[] stick = updateViewLockAndReadStick(client.field_1724, vehicle, freeLook);
        double pitchIn = stick[0];
        double rollIn = stick[1];

        VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());

        Vector3f v = localVelocity;
        FlightPhysics.Result result;
        float newThrottleForDisplay;

        if (isHeli) {
            // H sets the lever to the hover collective, where vertical speed targets zero.
            if (AirKeyBindings.HOVER_TOGGLE.method_1436()) accumulatedCollective = FlightPhysics.HELI_COLLECTIVE_HOVER;
            // Holding W moves the collective from 0 to 1 in 50 ticks at 0.02 per tick. S lowers it
            // at the same rate, and releasing both holds the lever where it is.
            accumulatedCollective = class_3532.method_15350(
                accumulatedCollective + throttleOrCollectiveIn * COLLECTIVE_RAMP_PER_TICK,
                0.0,
                1.0
            );
            double collective = accumulatedCollective;
            // On the ground, cyclic only responds above half collective.
            boolean tiltAllowed = !vehicle.method_24828() || collective > 0.5;
            double gatedPitchIn = tiltAllowed ? pitchIn : 0.0;
            double gatedRollIn = tiltAllowed ? rollIn : 0.0;
            result = FlightPhysics.integrateHeli(
                v,
                vehicle.method_36454(),
                -vehicle.getBodyPitch(),
                vehicle.getRoll(),
                collective,
                gatedPitchIn,
                gatedRollIn,
                strafeIn,
                effectivePitchStick,
                effectiveRollStick,
                stats,
                vehicle.method_24828()
            );
            newThrottleForDisplay = (float) collective;
        } else {
            // A keyboard roll command, or a still-active A/D roll, overrides the mouse roll stick.
            boolean manualRollOverride = Math.abs(strafeIn) > 1.0e-6 || Math.abs(adRoll) > 0.5;
            // This zeroes the accumulated mouse roll, not just this tick's input, so mouse roll
            // does not resume when the override ends.
            if (manualRollOverride) virtualStickRoll = 0.0;

            // The mouse stick goes through the instructor, which turns it into pitch/roll commands.
            PlaneMouseInstructor.Command cmd = PlaneMouseInstructor.command(
                pitchIn,
                rollIn,
                turningRoll,
                manualRollOverride
            );
            pitchIn = cmd.pitchStick();
            rollIn = cmd.rollStick();

            // The plane starts from the schedule's turningRoll rather than vehicle.getRoll(). Body
            // pitch is negated going in, and the result pitch is negated again going out (body
            // pitch and packet), so these sign flips must stay paired.
            FlightPhysics.PlaneResult planeResult = FlightPhysics.integratePlane(
                v,
                vehicle.method_36454(),
                -vehicle.getBodyPitch(),
                (float) turningRoll,
                throttleOrCollectiveIn,
                accumulatedThrottle,
                pitchIn,
                rollIn,
                strafeIn,
                effectivePitchStick,
                effectiveRollStick,
                adRoll,
                stats,
                vehicle.method_24828(),
                vehicle.isStalled()
            );
            accumulatedThrottle = planeResult.newAccumulatedThrottle();
            result = planeResult.result();
            // Display the engine output.
            newThrottleForDisplay = (float) accumulatedThrottle;
            turningRoll = result.turningRoll(); // the schedule acted — hold what it decided
            adRoll = result.adRoll(); // A/D drive the ramp next tick — carry it forward
        }

        // The smoothed stick state carries over between ticks for both helicopters and planes, and
        // resetSeeded zeroes it.
        effectivePitchStick = result.effectivePitchStick();
        effectiveRollStick = result.effectiveRollStick();
        // This is the simulated velocity. It does not include the ground push below or any
        // collision response from the move.
        localVelocity = result.velocity();

        // Apply locally.
        vehicle.method_36456(result.yaw());
        vehicle.method_5636(result.yaw());
        vehicle.setRollLocal(result.roll());
        vehicle.setThrottleDisplayLocal(newThrottleForDisplay);
        vehicle.setStalledLocal(result.stalled());
        // Accumulate (not overwrite) so the per-tick rotor Δ feeds the client-side prop spin.
        float newSpin = PropRotorSpin.accumulate(vehicle.getPropRotorSpinAngleLocal(), result.rotorSpinDegPerTick());
        vehicle.setPropRotorSpinAngleLocal(newSpin);
        vehicle.setRotorSpinLocal((float) result.rotorSpinDegPerTick());
        vehicle.setBodyPitchLocal(-result.pitch());

        // While grounded with no vertical motion, push down slightly so the vehicle stays on
        // the ground.
        double moveY = result.movement().y;
        // Only an exact 0.0 triggers the push. Any small nonzero vertical movement is applied as
        // it is.
        if (vehicle.method_24828() && moveY == 0.0) {
            moveY = -0.0784;
        }
        class_243 move = new class_243(result.movement().x, moveY, result.movement().z);
        vehicle.method_18799(move);

        vehicle.method_5784(class_1313.field_6308, move);

        // The position is read after the local move, so the server receives the post-collision
        // position. The throttle and steer slots are sent as 0 for air vehicles.
        ClientPlayNetworking.send(
            new PacketCtrlVehicle(
                vehicle.method_23317(),
                vehicle.method_23318(),
                vehicle.method_23321(),
                result.yaw(),
                -result.pitch(),
                result.velocity().length(),
                0f,
                0f,
                vehicle.getTurretYaw(),
                vehicle.getGunPitch(),
                result.roll(),
                newThrottleForDisplay,
                (float) result.rotorSpinDegPerTick(),
                result.stalled(),
                vehicle.getAimHullX(),
                vehicle.getAimHullZ()
            )
        );
    }

    /**
     * Maintain the view lock and convert mouse motion into decaying virtual pitch/roll stick
     * inputs.
     *
     * @return {@code {pitchStick, rollStick}} in [-1, +1]
     */
    private static double[] updateViewLockAndReadStick(class_746 player, VehicleEntity vehicle, boolean freeLook) {
        // Free look: release the view and zero the stick.
        if (freeLook) {
            // Clearing wasControlling makes the first locked tick after free look take a fresh
            // lock base, so the look-around is not read as stick input.
            wasControlling = false; // re-seed the held yaw on release
            lockBaseYaw = player.method_36454();
            lockBasePitch = player.method_36455();
            virtualStickRoll = 0.0;
            virtualStickPitch = 0.0;
            return new double[] { 0.0, 0.0 };
        }
        if (!wasControlling) {
            // First controlled tick: take the current view as the lock base.
            lockBaseYaw = player.method_36454();
            lockBasePitch = player.method_36455();
            virtualStickRoll = 0.0;
            virtualStickPitch = 0.0;
            wasControlling = true;
        }

        // Read the mouse as the view change since the lock base. A diagonal motion publishes only
        // its dominant component.
        float dYaw = class_3532.method_15393(player.method_36454() - lockBaseYaw);
        float dPitch = player.method_36455() - lockBasePitch;
        // Example: a 4° view turn gives a step of 0.5. Changes under 0.15° give 0.
        double yawStep = Math.abs(dYaw) >= MOUSE_AXIS_DEAD_ZONE_DEG ? dYaw / MOUSE_DELTA_TO_STICK_DEG : 0;
        double pitchStep = Math.abs(dPitch) >= MOUSE_AXIS_DEAD_ZONE_DEG ? dPitch / MOUSE_DELTA_TO_STICK_DEG : 0;
        // Example: with dPitch 3 and dYaw 1.5, 3 > 2.25, so pitch dominates. With 3 and 2.5,
        // neither axis dominates and both steps pass.
        boolean pitchDominant = Math.abs(dPitch) >= MOUSE_AXIS_DEAD_ZONE_DEG
            && Math.abs(dPitch) > Math.abs(dYaw) * MOUSE_AXIS_DOMINANCE_RATIO;
        boolean rollDominant = Math.abs(dYaw) >= MOUSE_AXIS_DEAD_ZONE_DEG
            && Math.abs(dYaw) > Math.abs(dPitch) * MOUSE_AXIS_DOMINANCE_RATIO;
        if (pitchDominant) {
            // Pitch yanks usually arrive with incidental yaw. Publish the pitch command only
            // instead of letting diagonal noise become an aileron command.
            yawStep = 0;
            // The held roll is cleared as well, not only this tick's step.
            virtualStickRoll = 0;
        } else if (rollDominant) {
            pitchStep = 0;
            virtualStickPitch = 0;
        }
        // Example: a stick at 0.5 with no further motion falls to 0.48 on a plane and 0.45 on a
        // helicopter on the next tick. A step added to a full stick stays at ±1.
        double stickDecay = vehicle.hasRotorMobility() ? VIRTUAL_STICK_DECAY_PER_TICK : PLANE_VIRTUAL_STICK_DECAY_PER_TICK;
        virtualStickRoll = class_3532.method_15350(virtualStickRoll * stickDecay + yawStep, -1.0, 1.0);
        virtualStickPitch = class_3532.method_15350(virtualStickPitch * stickDecay + pitchStep, -1.0, 1.0);
        double rollIn = virtualStickRoll;
        double pitchIn = virtualStickPitch;
        // Snap the view back to the vehicle's attitude so the next tick measures fresh motion.
        player.method_36456(vehicle.method_36454());
        player.method_36457(class_3532.method_15363(-vehicle.getBodyPitch(), -89f, 89f));
        lockBaseYaw = player.method_36454();
        lockBasePitch = player.method_36455();

        return new double[] { pitchIn, rollIn };
    }

    /**
     * This does not clear wasControlling or the virtual stick. Callers clear wasControlling, and
     * the first locked tick zeroes the stick.
     */
    private static void resetSeeded() {
        seeded = false;
        effectivePitchStick = 0.0;
        effectiveRollStick = 0.0;
        if (lastControlledVehicle != null) {
            lastControlledVehicle.clearLocalAttitudeOverride();
            lastControlledVehicle = null;
        }
    }

    /**
     * Only seat 0 drives. Riders in other seats, or on non-seat entities, get null and are never
     * predicted.
     */
    private static VehicleEntity drivenVehicleOf(class_746 player) {
        class_1297 vehicle = player.method_5854();
        if (vehicle instanceof SeatEntity seat) {
            if (seat.getSeatIndex() != 0) return null;
            return seat.getParentVehicle();
        }
        return null;
    }

    /**
     * When both keys or neither key is held, the result is 0.
     */
    private static double axis(boolean positive, boolean negative) {
        if (positive == negative) return 0.0;
        return positive ? 1.0 : -1.0;
    }
}
