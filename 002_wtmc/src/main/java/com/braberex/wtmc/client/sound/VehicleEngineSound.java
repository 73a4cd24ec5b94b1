package com.braberex.wtmc.client.sound;

import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

/**
 * Engine sound loop for one vehicle. Loops while the vehicle has a driver --
 * volume and pitch follow speed; fades out and finishes once the vehicle is
 * gone, destroyed or left without a driver.
 *
 * Sound choice by Blueprint `sounds.engine` event key (WTMCSounds).
 */
@Environment(EnvType.CLIENT)
public class VehicleEngineSound extends class_1101 {

    /** Pitch at idle (no throttle) -- below 1.0 so it's not high. */
    private static final float IDLE_PITCH = 0.8f;
    /** Pitch at full throttle (top speed). */
    private static final float MAX_PITCH = 1.7f;
    /** Volume at idle -- a faint engine hum. */
    private static final float IDLE_VOLUME = 0.35f;
    /** Volume at full throttle -- louder, but still < 1. */
    private static final float MAX_VOLUME = 0.85f;
    /** Speed (blocks/tick) at which the engine is at MAX. */
    private static final float SPEED_REF = 0.9f;
    /** Pitch/volume lerp per tick (0-1) -- they "catch up" to speed, not snap. */
    private static final float PITCH_LERP = 0.15f;
    /**
     * Volume catches up more slowly than pitch. At 0.10 per tick the gap shrinks to 0.9^n, which
     * is about half after 7 ticks.
     */
    private static final float VOLUME_LERP = 0.10f;
    /** Volume drop per tick once the vehicle is gone/destroyed/driverless (0.35 -> 0 in ~6 ticks). */
    private static final float FADE_OUT = 0.06f;

    /** The vehicle whose engine this is. */
    private final VehicleEntity vehicle;

    /**
     * Starts at idle volume and pitch, so the first ticks ramp up from idle rather than jumping to
     * the current speed.
     */
    public VehicleEngineSound(VehicleEntity vehicle, class_3414 event) {
        super(event, class_3419.field_15254, class_5819.method_43047());
        this.vehicle = vehicle;
        // Engine = a continuous hum: repeat with no delay between loops.
        this.field_5446 = true;
        this.field_5451 = 0;
        this.field_5442 = IDLE_VOLUME;
        this.field_5441 = IDLE_PITCH;
        this.field_5440 = class_1113.class_1114.field_5476;
        // Sync position with the vehicle right away (don't wait for the first tick()).
        this.field_5439 = vehicle.method_23317();
        this.field_5450 = vehicle.method_23318();
        this.field_5449 = vehicle.method_23321();
    }

    @Override
    public void method_16896() {
        // Vehicle removed, destroyed or without a driver -> fade to silence (no
        // abrupt cut), then finish so the manager drops the instance.
        if (vehicle.method_31481() || vehicle.isDestroyed() || vehicle.method_5642() == null) {
            // At 0.06 per tick, a sound at MAX_VOLUME (0.85) needs about 15 ticks to reach
            // silence.
            this.field_5442 = Math.max(0f, this.field_5442 - FADE_OUT);
            if (this.field_5442 <= 0.001f) {
                method_24876();
            }
            return;
        }

        // Track the vehicle.
        this.field_5439 = vehicle.method_23317();
        this.field_5450 = vehicle.method_23318();
        this.field_5449 = vehicle.method_23321();

        // Throttle -> 0..1 by current speed vs reference speed.
        float speedN = class_3532.method_15363(Math.abs(vehicle.getSpeed()) / SPEED_REF, 0f, 1f);
        float targetPitch = IDLE_PITCH + speedN * (MAX_PITCH - IDLE_PITCH);
        float targetVolume = IDLE_VOLUME + speedN * (MAX_VOLUME - IDLE_VOLUME);
        // Moves 15% of the remaining gap to the target each tick, so there is no step change when
        // speed jumps.
        this.field_5441 += (targetPitch - this.field_5441) * PITCH_LERP;
        this.field_5442 += (targetVolume - this.field_5442) * VOLUME_LERP;
    }

}
