package com.braberex.wtmc.part;

/**
 * Visual angle of a propeller or rotor, advanced once per tick by its spin rate.
 *
 * The renderer interpolates {@code prev + (cur - prev) * t}, so whole turns are taken off only
 * past {@link #WRAP_DEG}, rarely enough that the jump lands between two ticks of a full number
 * of turns and does not show.
 */
public final class PropRotorSpin {

    /** Whole turns are removed once the angle passes this size (100 turns). */
    static final float WRAP_DEG = 36000f;

    private PropRotorSpin() {}

    /** Returns the angle (degrees) advanced by one tick's spin; a NaN or infinite spin counts as 0. */
    public static float accumulate(float angleDeg, double degPerTick) {
        double step = Double.isFinite(degPerTick) ? degPerTick : 0.0;
        double next = angleDeg + step;
        if (Math.abs(next) > WRAP_DEG) {
            next %= 360.0;
        }
        return (float) next;
    }
}
