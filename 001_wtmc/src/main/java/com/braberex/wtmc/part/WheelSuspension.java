package com.braberex.wtmc.part;

/**
 * Shared bogie / wheel ground-following math.
 *
 * <h3>Model</h3>
 *
 * The wheel's offset along the chassis-local +Y axis that places the wheel
 * <em>bottom</em> on the ground is
 * <pre>
 *   offsetFloat  = (groundY - wheelBottomY) / max(0.5, abs(upWorldY))
 *   offset       = clamp(offsetFloat, -MAX_DROOP_M, MAX_COMPRESSION_M)
 *   finalOffset  = smooth(currentOffset, offset)   // first-order low-pass
 * </pre>
 *
 * The clamp is asymmetric: separate compression and droop limits.
 *
 * <h3>Constants</h3>
 *
 * <ul><li>{@link #MAX_COMPRESSION_M} (0.25 m): max upward offset above
 *         idle.</li>
 *         <li>{@link #MAX_DROOP_M} (0.35 m): how far a wheel can fall
 *         below its idle position.</li>
 *         <li>{@link #RESPONSE} (0.20): first-order low-pass factor
 *         applied per step.</li></ul>
 */
public final class WheelSuspension {

    private WheelSuspension() {}

    /** Max upward offset above idle (compression). */
    public static final float MAX_COMPRESSION_M = 0.25f;
    /** Max downward offset below idle (droop / air-only hover). */
    public static final float MAX_DROOP_M = 0.35f;
    /** First-order low-pass factor for {@code wheelOffsetY} per axle per frame. */
    public static final float RESPONSE = 0.2f;

    /**
     * Compute the in-rigid-body Y translation that places the wheel
     * bottom directly on the supplied ground height.
     *
     * @param groundY        World-space ground Y straight below the wheel.
     * @param wheelBottomY   World-space Y of the wheel's lowest point
     *                       (in current chassis-translated frame).
     * @param localUpWorldY  How much local +Y still maps to world +Y;
     *                       divides out tilt so we return a usable
     *                       parent-local Y offset (floored at 0.5).
     * @return the desired wheel-Y offset in chassis-local +Y metres,
     *         clamped to {@code [-MAX_DROOP_M, +MAX_COMPRESSION_M]}.
     */
    public static float targetOffset(double groundY, double wheelBottomY, float localUpWorldY) {
        // The floor caps tilt amplification at 2x. With up at 0.8 and the ground 0.1 above the
        // wheel bottom, raw is 0.125. abs keeps the divisor positive.
        float up = Math.max(0.5f, Math.abs(localUpWorldY));
        float raw = (float) ((groundY - wheelBottomY) / up);
        // raw 0.4 clamps to 0.25, and raw -1.0 clamps to -0.35.
        return Math.max(-MAX_DROOP_M, Math.min(MAX_COMPRESSION_M, raw));
    }

    /** Single-pole low-pass step: {@code current + (target - current) * RESPONSE}. */
    public static float smooth(float current, float target) {
        // Each call moves 20% of the remaining gap, so from 0 toward 0.25 the steps give 0.05,
        // then 0.09.
        return current + (target - current) * RESPONSE;
    }
}
