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
 * Track/movement sound for one vehicle -- separate from the engine hum
 * ({@link VehicleEngineSound}). This is the continuous "treads on ground" loop
 * that gets louder as speed increases; once the vehicle stops (or is removed or
 * destroyed) it fades out and finishes.
 *
 * Choice by Blueprint `sounds.move` event key (WTMCSounds).
 */
@Environment(EnvType.CLIENT)
public class VehicleMoveSound extends class_1101 {

    /** A movement speed threshold (blocks/tick) below which the sound fades out. */
    private static final float MIN_SPEED = 0.04f;
    /** Speed (blocks/tick) at which the move sound is MAX. */
    private static final float SPEED_REF = 0.9f;
    /** PITCH range when moving: from MIN_PITCH (creeping) to MAX_PITCH (top speed). */
    private static final float MIN_PITCH = 0.85f;
    private static final float MAX_PITCH = 1.5f;
    /** Volume at full speed -- below the engine's, so they don't mask each other. */
    private static final float MAX_VOLUME = 0.6f;
    private static final float PITCH_LERP = 0.15f;
    /**
     * Faster than the engine's 0.10, so the tread sound follows speed changes more closely.
     */
    private static final float VOLUME_LERP = 0.15f;

    private final VehicleEntity vehicle;

    public VehicleMoveSound(VehicleEntity vehicle, class_3414 event) {
        super(event, class_3419.field_15254, class_5819.method_43047());
        this.vehicle = vehicle;
        // Track sound loops like the engine, with no delay between repeats;
        // it finishes itself once the vehicle stops.
        this.field_5446 = true;
        this.field_5451 = 0;
        // If the vehicle is already below MIN_SPEED on the first tick, 0.05 - 0.08 clamps to 0 and
        // the instance finishes at once.
        this.field_5442 = 0.05f;
        this.field_5441 = MIN_PITCH;
        this.field_5440 = class_1113.class_1114.field_5476;
        this.field_5439 = vehicle.method_23317();
        this.field_5450 = vehicle.method_23318();
        this.field_5449 = vehicle.method_23321();
    }

    @Override
    public void method_16896() {
        // Actual movement speed; a removed or destroyed vehicle counts as stationary.
        float speed = !vehicle.method_31481() && !vehicle.isDestroyed() ? Math.abs(vehicle.getSpeed()) : 0f;

        // Below the threshold -> soft fade-out (no click when it stops), then finish.
        boolean moving = !vehicle.method_31481() && speed >= MIN_SPEED;

        if (!moving) {
            // At 0.08 per tick, a sound at MAX_VOLUME (0.6) is silent after 8 ticks. If speed
            // climbs back over MIN_SPEED before that, the sound resumes instead of finishing.
            this.field_5442 = Math.max(0f, this.field_5442 - 0.08f);
            if (this.field_5442 <= 0.001f && (vehicle.method_31481() || speed < MIN_SPEED)) {
                method_24876();
            }
            return;
        }

        this.field_5439 = vehicle.method_23317();
        this.field_5450 = vehicle.method_23318();
        this.field_5449 = vehicle.method_23321();

        // Example: speed 0.45 gives speedN 0.5, pitch 0.85 + 0.5 * 0.65 = 1.175 and volume 0.3.
        // Just over MIN_SPEED, the target volume is only about 0.027, so the sound fades in from
        // near silence.
        float speedN = class_3532.method_15363(speed / SPEED_REF, 0f, 1f);
        float targetPitch = MIN_PITCH + speedN * (MAX_PITCH - MIN_PITCH);
        float targetVolume = MAX_VOLUME * speedN;
        this.field_5441 += (targetPitch - this.field_5441) * PITCH_LERP;
        this.field_5442 += (targetVolume - this.field_5442) * VOLUME_LERP;
    }

}
