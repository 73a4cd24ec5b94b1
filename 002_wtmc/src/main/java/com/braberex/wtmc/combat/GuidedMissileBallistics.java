package com.braberex.wtmc.combat;

/**
 * Ballistic envelope of guided rounds: burn window, burn acceleration, gravity
 * and homing lifetime.
 */
public final class GuidedMissileBallistics {

    /** Burn window in ticks. */
    public static final int BURN_TICKS = 20;
    /** Acceleration during burn (blocks/tick²). */
    public static final double BURN_ACCEL_PER_TICK = 0.08;
    /** Gravity for guided rounds (blocks/tick²). */
    public static final double GRAVITY_PER_TICK = 0.005;
    /** Lifetime budget: 10 s of homing. */
    public static final int HOMING_MAX_TICKS = 200;

    /**
     * If burn acceleration acts through the whole window, it adds 20 × 0.08 = 1.6 blocks/tick.
     */
    private GuidedMissileBallistics() {}
}
