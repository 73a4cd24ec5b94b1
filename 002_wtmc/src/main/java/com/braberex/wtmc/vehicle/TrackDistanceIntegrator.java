package com.braberex.wtmc.vehicle;

/**
 * Pure-Java per-tick track distance integrator.
 *
 * Model:
 * <ul>
 *   <li>{@code speed} — forward throttle.</li>
 *   <li>{@code steer} — steering axis.</li>
 *   <li>{@code TRACK_STEER_DIFF} — max fraction of forward speed reallocated
 *       between the two tracks at full steer. 0.3 = ±30% track differential.</li>
 * </ul>
 */
public final class TrackDistanceIntegrator {

    private TrackDistanceIntegrator() {}

    public record Delta(double left, double right) {}

    /** Fraction of speed shifted between the tracks at full steer. */
    public static final double TRACK_STEER_DIFF = 0.3;
    /** Track speed for an in-place pivot turn at full steer. */
    public static final float PIVOT_TURN_RATE = 0.15f;

    public static Delta tick(float speed, float steer) {
        // Pivot turn — throttle near zero, steering drives a stationary spin.
        if (Math.abs(speed) < 0.0001f && Math.abs(steer) > 0.0001f) {
            return new Delta(steer * PIVOT_TURN_RATE, -steer * PIVOT_TURN_RATE);
        }
        // |speed| keeps the steer direction the same in reverse. Example: speed 1 and steer 0.5
        // give left 1.15 and right 0.85.
        double turnComponent = steer * Math.abs(speed) * TRACK_STEER_DIFF;
        return new Delta(speed + turnComponent, speed - turnComponent);
    }
}
