/*
 * Advances a wheeled or tracked ground vehicle by one tick, turning throttle and steer into a new
 * speed, yaw and flat movement vector. The caller passes the returned speed and yaw back on the
 * next call.
 */
package com.braberex.wtmc.vehicle;

import org.joml.Vector3f;

public final class GroundPhysics {

    public static final double TICKS_PER_SECOND = 20.0;

    /**
     * Speed is multiplied by this each tick when no throttle is applied.
     */
    public static final double COAST_FRICTION = 0.94;

    private GroundPhysics() {
    }

    public record Result(double speed, float yaw, Vector3f movement) {
    }

    public static Result integrate(
            double speed,
            float yaw,
            double throttle,
            double steer,
            VehicleStats stats,
            boolean onGround) {
        throttle = clamp(throttle, -1, 1);
        steer = clamp(steer, -1, 1);
        // While airborne, inputs are ignored, so the vehicle only coasts.
        if (!onGround) {
            throttle = 0;
            steer = 0;
        }

        double maxSpeedPerTick = stats.maxSpeedMs() / TICKS_PER_SECOND;
        double reverseMaxPerTick = stats.reverseMaxMs() / TICKS_PER_SECOND;
        double accelPerTick = stats.accelMs2() / (TICKS_PER_SECOND * TICKS_PER_SECOND);

        double newSpeed = integrateSpeed(speed, throttle, maxSpeedPerTick, reverseMaxPerTick, accelPerTick);

        double turnPerTick = stats.turnRateDegS() / TICKS_PER_SECOND;
        // Steering is mirrored while reversing, as a car turns when backing up.
        double steerDirection = newSpeed < 0 ? -steer : steer;
        float newYaw = yaw + (float) (steerDirection * turnPerTick);

        double yawRad = Math.toRadians(newYaw);
        float dx = (float) (-Math.sin(yawRad) * newSpeed);
        float dz = (float) (Math.cos(yawRad) * newSpeed);
        Vector3f movement = new Vector3f(dx, 0, dz);

        return new Result(newSpeed, newYaw, movement);
    }

    private static double integrateSpeed(
            double speed, double throttle, double maxSpeedPerTick, double reverseMaxPerTick, double accelPerTick) {
        // A vehicle with no acceleration stat stops at once.
        if (accelPerTick <= 0) {
            return 0;
        }
        // Coasting keeps 94% per tick and snaps to 0 below 1e-4.
        if (Math.abs(throttle) < 1e-6) {
            double coasted = speed * COAST_FRICTION;
            return Math.abs(coasted) < 1e-4 ? 0.0 : coasted;
        }
        // Throttle scales the target linearly. For example, −0.5 aims for half the reverse top
        // speed, reached in steps of at most accelPerTick.
        double target = throttle > 0
                ? throttle * maxSpeedPerTick
                : throttle * reverseMaxPerTick;
        if (speed < target) {
            return Math.min(target, speed + accelPerTick);
        }
        if (speed > target) {
            return Math.max(target, speed - accelPerTick);
        }
        return speed;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
