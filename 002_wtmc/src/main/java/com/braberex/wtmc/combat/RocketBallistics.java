package com.braberex.wtmc.combat;

import org.joml.Vector3f;

/**
 * Pure rocket-flight kinematics, separated from Minecraft so the per-tick
 * velocity math is testable in isolation. Three knobs drive the
 * "launch, accelerate, then ballistic-curve down" profile:
 *
 * <ul>
 *   <li>{@code ticksAlive < BURN_TICKS}: thrust phase. Each tick adds
 *       {@link #BURN_ACCEL_PER_TICK} to the projectile's speed in the SAME
 *       direction it's flying.</li>
 *   <li>{@code ticksAlive >= BURN_TICKS}: coast phase. Burn stops.</li>
 * </ul>
 * {@link #GRAVITY_PER_TICK} is subtracted from {@code vy} on every tick.
 *
 * <p>This is a pure function of (current velocity, tickAge) →
 * (new velocity); the caller supplies the tick counter and applies the
 * result to the entity.
 */
public final class RocketBallistics {

    /** Number of ticks the rocket thrusts before coasting. */
    public static final int BURN_TICKS = 20;

    /** Per-tick speed boost along the existing flight direction during the burn phase. */
    public static final double BURN_ACCEL_PER_TICK = 0.05;

    /** Per-tick downward acceleration. */
    public static final double GRAVITY_PER_TICK = 0.005;

    private RocketBallistics() {}

    /**
     * Result of one tick integration: the velocity the projectile should
     * have AFTER the tick.
     */
    public record Step(Vector3f newVelocity) {}

    /**
     * Advance the current velocity by one tick.
     *
     * @param currentVelocity current entity velocity (not modified)
     * @param ticksAlive how many ticks the projectile has already flown
     *                   (caller-tracked)
     * @return the new velocity. During the burn phase, the velocity vector
     *         gains a +BURN_ACCEL_PER_TICK nudge along its existing
     *         direction (a zero-magnitude velocity gets no thrust — there
     *         is no direction to burn along). In both phases
     *         {@code -GRAVITY_PER_TICK} is then applied to {@code vy};
     *         {@code vx} and {@code vz} are otherwise preserved.
     */
    public static Step integrate(Vector3f currentVelocity, int ticksAlive) {
        Vector3f v = new Vector3f(currentVelocity);
        // Ticks 0 through BURN_TICKS - 1 thrust, so the burn lasts exactly BURN_TICKS calls when
        // ticksAlive starts at 0.
        if (ticksAlive < BURN_TICKS) {
            float speed = v.length();
            // Dividing by a zero length would give NaN components, so a stationary rocket gets no
            // thrust.
            if (speed > 1e-9f) {
                Vector3f dir = new Vector3f(v).div(speed);
                // Worked example: velocity (1, 0, 0) at tick 0 becomes (1.05, 0, 0) here, then
                // (1.05, -0.005, 0) after gravity.
                v.add(dir.mul((float) BURN_ACCEL_PER_TICK));
            }
        }
        // Apply gravity every tick (burn + coast).
        v.y -= (float) GRAVITY_PER_TICK;
        return new Step(v);
    }
}
