package com.braberex.wtmc.client.input;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.networking.PacketCtrlVehicle;
import com.braberex.wtmc.part.PropRotorSpin;
import com.braberex.wtmc.vehicle.FlightPhysics;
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
import net.minecraft.class_3532;
import net.minecraft.class_746;

import org.joml.Vector3f;

/**
 * Client-side driver for air-class vehicles. Mirrors {@link ShipDriveHandler}:
 * each tick on the seat-0 client we read the air keys and the mouse stick,
 * integrate {@link FlightPhysics} locally for instant feedback, push the
 * resulting attitude and motion onto the vehicle and send the new state to
 * the server through {@link PacketCtrlVehicle}.
 *
 * <p>W/S drive throttle (plane) or collective (heli), A/D strafe, and the
 * mouse deflects a virtual pitch/roll stick. Holding the free-look key
 * releases the camera and centres the stick.
 */
@Environment(EnvType.CLIENT)
public final class AirDriveHandler {

    /**
     * Static-only holder. Every field is client-wide and shared by whatever aircraft is driven, so
     * switching aircraft must reset it.
     */
    private AirDriveHandler() {}

    /**
     * Plane throttle. When seeding it is loaded from the vehicle's displayed throttle, limited to
     * 0..1, so taking over a flying plane keeps its power setting. After that the integrator
     * replaces it every tick.
     */
    private static double accumulatedThrottle = 0.0;
    /**
     * Virtual mouse-stick deflection per axis, clamped to [-1, 1]. Mouse
     * drift adds to it each tick and it decays toward zero while the mouse
     * rests; the integrator then slews {@link #effectivePitchStick}/{@code Roll}
     * toward this target.
     */
    private static double virtualStickRoll = 0.0;
    private static double virtualStickPitch = 0.0;
    /**
     * Last-applied effective control-surface stick deflections. The
     * integrator slews these toward {@code virtualStickRoll}/{@code
     * virtualStickPitch}, then hands them back through its result so they
     * are fed into the next tick. Reset to zero on vehicle swap so a fresh
     * aircraft starts at neutral.
     */
    private static double effectivePitchStick = 0.0;
    /** Helicopter collective in [0, 1], ramped by the up/down keys. */
    private static double accumulatedCollective = 0.0;
    /**
     * Slew rate in collective fraction per client tick. Holding W goes
     * 0 → 1 in 50 client ticks.
     */
    private static final double COLLECTIVE_RAMP_PER_TICK = 0.02;
    /**
     * Roll counterpart of effectivePitchStick. It follows the same feed-back and reset rules.
     */
    private static double effectiveRollStick = 0.0;
    /**
     * Plane-only bank state. The integrator returns it and it is fed back next tick. It is zeroed
     * on every seeding.
     */
    private static double adRoll = 0.0;
    /**
     * Plane-only. It is seeded from the vehicle's current roll, so a mid-air takeover continues
     * from the shown bank rather than from level.
     */
    private static double turningRoll = 0.0;

    /**
     * Cleared by resetSeeded. The next controlled tick then reloads throttle, collective, roll and
     * velocity from the vehicle.
     */
    private static boolean seeded = false;
    /**
     * The vehicle's motion is read into this only when seeding. After that, the integrator's own
     * output is the only source.
     */
    private static Vector3f localVelocity = new Vector3f(0f, 0f, 0f);
    /** Last control-lock state — used to detect the rising edge of control
     *  so we can re-snapshot the base yaw/pitch to the current player rotation. */
    private static boolean wasControlling = false;
    /**
     * The player rotation that mouse drift is measured from. It is re-anchored on every controlled
     * tick after the camera is pinned.
     */
    private static float lockBaseYaw = 0f;
    private static float lockBasePitch = 0f;

    public static void register() {
        // This runs at the start of the tick. GroundViewTiltHandler runs at the end and skips
        // air-class vehicles, so the two never both set camera pitch.
        ClientTickEvents.START_CLIENT_TICK.register(AirDriveHandler::onTick);
    }

    /**
     * Last vehicle we drove — used to detect seat changes so we can
     * re-seed local velocity from the new vehicle's stored momentum and not
     * inherit the previous aircraft's state.
     */
    private static VehicleEntity lastControlledVehicle = null;

    /**
     * Only the seat-0 rider of a mobile, intact air-class vehicle drives. Every other case resets
     * state and returns without sending a packet.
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
        // There is no return here. resetSeeded clears the old aircraft's override, and the seeding
        // block below runs for the new aircraft in this same tick.
        if (lastControlledVehicle != null && lastControlledVehicle != vehicle) {
            // Seat swap to a different aircraft — reseed for the new momentum.
            resetSeeded();
            wasControlling = false;
        }
        // If this aircraft was the one driven last tick, resetSeeded also clears its local
        // override.
        if (vehicle.isDestroyed() || vehicle.isMobilityDisabled()) {
            resetSeeded();
            wasControlling = false;
            return;
        }
        if (!seeded) {
            // Throttle and collective both start from the same displayed value. Only the one
            // matching the rotor flag is used afterwards.
            accumulatedThrottle = class_3532.method_15350((double) vehicle.getThrottleDisplay(), 0.0, 1.0);
            accumulatedCollective = class_3532.method_15350((double) vehicle.getThrottleDisplay(), 0.0, 1.0);
            effectivePitchStick = 0.0;
            effectiveRollStick = 0.0;
            adRoll = 0.0;
            turningRoll = vehicle.getRoll();
            localVelocity = new Vector3f((float) vehicle.method_18798().field_1352,
                (float) vehicle.method_18798().field_1351, (float) vehicle.method_18798().field_1350);
            seeded = true;
        }
        // Recorded after seeding, so next tick's swap test compares against this aircraft.
        lastControlledVehicle = vehicle;
        // Heli versus plane is decided by rotor mobility, not by the vehicle class.
        boolean isHeli = vehicle.hasRotorMobility();

        // Each axis is +1, -1 or 0. Holding both keys cancels to 0.
        double throttleOrCollectiveIn = axis(
            AirKeyBindings.UP.method_1434(), AirKeyBindings.DOWN.method_1434());
        double strafeIn = axis(
            AirKeyBindings.RIGHT.method_1434(), AirKeyBindings.LEFT.method_1434());
        boolean freeLook = AirKeyBindings.FREE_LOOK.method_1434();
        // Mouse stick: mouse drift relative to the locked base deflects the
        // virtual stick. While free look is NOT held, the camera is snapped
        // to the body attitude every tick so the player keeps seeing the
        // world from the cockpit.
        double[] stickSample = updateViewLockAndReadStick(player, vehicle, freeLook);
        double pitchIn = stickSample[0];
        double rollIn = stickSample[1];

        VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());
        Vector3f velocity = localVelocity;
        FlightPhysics.Result r;
        float throttleDisplay;
        if (isHeli) {
            // Helicopter axes:
            //   W / S  → collective (rises / falls)
            //   A / D  → lateral strafe
            //   Mouse  → cyclic pitch + roll
            accumulatedCollective = class_3532.method_15350(
                accumulatedCollective + throttleOrCollectiveIn * COLLECTIVE_RAMP_PER_TICK, 0.0, 1.0);
            // On the ground the cyclic stick only acts once collective is
            // above 0.5; once airborne it acts at any collective.
            boolean onGround = vehicle.method_24828();
            // The test is strict, so a collective of exactly 0.5 still blocks the cyclic on the
            // ground. From zero, holding W at 0.02 per tick takes roughly 26 ticks to pass.
            boolean cyclicAllowed = !onGround || accumulatedCollective > 0.5;
            double cyclicPitchIn = cyclicAllowed ? pitchIn : 0.0;
            double cyclicRollIn = cyclicAllowed ? rollIn : 0.0;
            // Body pitch is stored negated, so it is flipped into the integrator's convention here
            // and flipped back at setBodyPitchLocal.
            r = FlightPhysics.integrateHeli(velocity,
                vehicle.method_36454(), -vehicle.getBodyPitch(), vehicle.getRoll(),
                accumulatedCollective, cyclicPitchIn, cyclicRollIn, strafeIn,
                effectivePitchStick, effectiveRollStick, stats, onGround);
            throttleDisplay = (float) accumulatedCollective;
        } else {
            // Airplane mapping:
            //   W / S  → throttle
            //   A / D  → strafe
            //   Mouse  → pitch + roll stick
            FlightPhysics.PlaneResult pr = FlightPhysics.integratePlane(
                velocity, vehicle.method_36454(), -vehicle.getBodyPitch(), (float) turningRoll,
                throttleOrCollectiveIn,
                accumulatedThrottle,
                pitchIn, rollIn, strafeIn,
                effectivePitchStick, effectiveRollStick, adRoll, stats,
                vehicle.method_24828(), vehicle.isStalled());
            // The plane integrator owns throttle ramping. It takes the raw W/S axis and returns
            // the new accumulated throttle.
            accumulatedThrottle = pr.newAccumulatedThrottle();
            r = pr.result();
            throttleDisplay = (float) accumulatedThrottle;
            // turningRoll and adRoll change only on the plane path. The heli branch leaves them as
            // they were.
            turningRoll = r.turningRoll();
            adRoll = r.adRoll();
        }
        // These are fed back next tick, so the surfaces slew continuously instead of jumping to
        // the stick target.
        effectivePitchStick = r.effectivePitchStick();
        effectiveRollStick = r.effectiveRollStick();
        localVelocity = r.velocity();

        // Push the new state onto the vehicle locally.
        vehicle.method_36456(r.yaw());
        vehicle.method_5636(r.yaw());
        vehicle.setRollLocal(r.roll());
        vehicle.setThrottleDisplayLocal(throttleDisplay);
        vehicle.setStalledLocal(r.stalled());
        // Advance the local prop/rotor spin angle by the integrator's
        // deg-per-tick and store the spin rate alongside it.
        float newSpin = PropRotorSpin.accumulate(
            vehicle.getPropRotorSpinAngleLocal(), r.rotorSpinDegPerTick());
        vehicle.setPropRotorSpinAngleLocal(newSpin);
        vehicle.setRotorSpinLocal((float) r.rotorSpinDegPerTick());
        // Vehicle's stored bodyPitch uses the negated-pitch convention.
        vehicle.setBodyPitchLocal(-r.pitch());
        // Push the movement onto the vehicle's motion and move the entity
        // itself so the camera and rider tracking stay smooth.
        double moveY = r.movement().y;
        // The test is for exactly 0.0. Any integrator lift or sink, however small, passes through
        // unbiased.
        if (vehicle.method_24828() && moveY == 0.0) {
            // Gentle down-bias when grounded-and-stationary so the chassis
            // stays glued to the terrain.
            moveY = -0.0784;
        }
        class_243 newMotion = new class_243(
            r.movement().x, moveY, r.movement().z);
        vehicle.method_18799(newMotion);
        // The move happens before the packet is built, so the position sent below is the post-move
        // position.
        vehicle.method_5784(class_1313.field_6308, newMotion);

        // Network sync: reuse PacketCtrlVehicle. Encoding for aircraft:
        //   forward = |local velocity|
        //   gas / steer = unused (0)
        //   pitch   = negated integrator pitch (stored body-pitch convention)
        //   followed by roll, throttle/collective display, rotor spin rate
        //   and the stall flag.
        ClientPlayNetworking.send(new PacketCtrlVehicle(
            vehicle.method_23317(), vehicle.method_23318(), vehicle.method_23321(),
            r.yaw(), -r.pitch(), (float) r.velocity().length(),
            0f, 0f,
            vehicle.getTurretYaw(), vehicle.getGunPitch(),
            r.roll(), throttleDisplay, (float) r.rotorSpinDegPerTick(), r.stalled()));
    }

    /** Mouse-stick sensitivity: degrees of mouse drift per unit of stick
     *  deflection (the stick is clamped to ±1). Pitch + roll both go through
     *  the same scale. */
    private static final float MOUSE_DELTA_TO_STICK_DEG = 8.0f;
    /** Mouse drift below this magnitude (degrees) is treated as noise — that
     *  axis gets no new input this tick. */
    private static final float MOUSE_AXIS_DEAD_ZONE_DEG = 0.15f;
    /** When mouse drift is dominantly on one axis, the other axis's input
     *  and stick collapse to zero so a deliberate Y-only flick can't leak
     *  into roll (and vice versa). 1.5× still allows diagonal intent. */
    private static final double MOUSE_AXIS_DOMINANCE_RATIO = 1.5;
    /** Per-tick decay fraction applied to {@code virtualStickRoll} +
     *  {@code virtualStickPitch} BEFORE the new mouse delta is added, so the
     *  stick eases back toward centre while the mouse rests. */
    private static final double VIRTUAL_STICK_DECAY_PER_TICK = 0.9;

    /**
     * Mouse-stick input. Reads the mouse drift since the last tick, scales
     * it to a stick deflection (1.0 per {@link #MOUSE_DELTA_TO_STICK_DEG}
     * degrees) and adds it to the decayed per-axis virtual stick. The
     * returned (pitch, roll) pair is fed into the flight integrator.
     *
     * <p>While the free-look key is held the camera is free and the stick
     * reads zero. Otherwise the camera is snapped to the body attitude each
     * tick and the base re-anchored, so {@code player} yaw/pitch drift IS
     * the mouse drift.
     */
    private static double[] updateViewLockAndReadStick(class_746 player,
                                                       VehicleEntity vehicle,
                                                       boolean freeLook) {
        // wasControlling is also cleared here, so releasing the key goes through the re-anchor
        // branch below.
        if (freeLook) {
            // Free-look held: the player camera moves freely and the stick
            // is centred. We snapshot the base every tick while freed so the
            // rising edge sees the live mouse position.
            wasControlling = false;
            lockBaseYaw = player.method_36454();
            lockBasePitch = player.method_36455();
            virtualStickRoll = 0.0;
            virtualStickPitch = 0.0;
            return new double[]{0.0, 0.0};
        }
        if (!wasControlling) {
            // Control just (re)gained — snapshot a fresh base and clear the
            // stick so the aircraft doesn't react to drift accumulated while
            // free-looking.
            lockBaseYaw = player.method_36454();
            lockBasePitch = player.method_36455();
            virtualStickRoll = 0.0;
            virtualStickPitch = 0.0;
            wasControlling = true;
        }

        // Mouse drift (degrees) → stick deflection.
        float dYaw = class_3532.method_15393(player.method_36454() - lockBaseYaw);
        float dPitch = player.method_36455() - lockBasePitch;
        // Per-axis dead zone: drift smaller than {@link #MOUSE_AXIS_DEAD_ZONE_DEG}
        // is treated as "no input" for that axis.
        double rollDelta = Math.abs(dYaw) >= MOUSE_AXIS_DEAD_ZONE_DEG
            ? dYaw / MOUSE_DELTA_TO_STICK_DEG : 0;
        // The test is inclusive: 0.15° of drift counts as input, but 0.14° gives 0.
        double pitchDelta = Math.abs(dPitch) >= MOUSE_AXIS_DEAD_ZONE_DEG
            ? dPitch / MOUSE_DELTA_TO_STICK_DEG : 0;
        // Per-axis dominance: if drift is clearly biased to one axis,
        // drop the other axis's input and zero its virtual stick so
        // diagonal leak doesn't wobble the surface.
        boolean pitchDominant = Math.abs(dPitch) >= MOUSE_AXIS_DEAD_ZONE_DEG
            && Math.abs(dPitch) > Math.abs(dYaw) * MOUSE_AXIS_DOMINANCE_RATIO;
        // Example: dPitch 3, dYaw 1.5 gives 3 > 2.25, so pitch is dominant and roll is zeroed.
        // With dPitch 2, dYaw 1.5, neither axis is dominant and both are kept.
        boolean rollDominant = Math.abs(dYaw) >= MOUSE_AXIS_DEAD_ZONE_DEG
            && Math.abs(dYaw) > Math.abs(dPitch) * MOUSE_AXIS_DOMINANCE_RATIO;
        // Because the ratio is above 1, at most one axis can be dominant in a tick.
        if (pitchDominant) {
            rollDelta = 0.0;
            virtualStickRoll = 0.0;
        } else if (rollDominant) {
            pitchDelta = 0.0;
            virtualStickPitch = 0.0;
        }
        // Decay is applied before the new delta is added. A full stick left alone reads 0.9, then
        // 0.81, and about 0.35 after 10 idle ticks.
        virtualStickRoll = class_3532.method_15350(
            virtualStickRoll * VIRTUAL_STICK_DECAY_PER_TICK + rollDelta, -1.0, 1.0);
        virtualStickPitch = class_3532.method_15350(
            virtualStickPitch * VIRTUAL_STICK_DECAY_PER_TICK + pitchDelta, -1.0, 1.0);

        double rollIn = virtualStickRoll;
        double pitchIn = virtualStickPitch;
        // Pin the camera to the body attitude, then re-anchor the base so
        // the next mouse sample reads drift from the new attitude.
        player.method_36456(vehicle.method_36454());
        player.method_36457(class_3532.method_15363(-vehicle.getBodyPitch(), -89.0F, 89.0F));
        // The base is re-read from the player after setting, so it matches the limited ±89 camera
        // pitch rather than a raw body pitch beyond it.
        lockBaseYaw = player.method_36454();
        lockBasePitch = player.method_36455();
        // The order is pitch then roll, matching indices 0 and 1 in onTick.
        return new double[]{pitchIn, rollIn};
    }

    /**
     * Reset transient physics state when the player isn't seated in a
     * controllable aircraft, OR is seated on a different vehicle. Also clears
     * the {@link VehicleEntity#clearLocalAttitudeOverride() local attitude
     * override} on the previously-controlled aircraft.
     */
    private static void resetSeeded() {
        // Virtual sticks, throttle and velocity are not cleared here. Seeding and the re-anchor
        // branch reload them.
        seeded = false;
        effectivePitchStick = 0.0;
        effectiveRollStick = 0.0;
        if (lastControlledVehicle != null) {
            lastControlledVehicle.clearLocalAttitudeOverride();
            lastControlledVehicle = null;
        }
    }

    /**
     * Only the seat-0 rider drives. Other seats and non-seat mounts yield null.
     */
    private static VehicleEntity drivenVehicleOf(class_746 player) {
        if (player.method_5854() instanceof SeatEntity seat) {
            if (seat.getSeatIndex() != 0) return null;
            return seat.getParentVehicle();
        }
        return null;
    }

    private static double axis(boolean plus, boolean minus) {
        if (plus == minus) return 0;
        return plus ? 1.0 : -1.0;
    }
}
