/*
 * Turns normalized pitch and turn demands into stick deflections. Pitch demand only passes through
 * a cubic response curve. Turn demand becomes a target bank angle of at most 65 degrees, and the
 * roll stick follows the wrapped error between that target and the current bank. With manual roll
 * override the target bank is level.
 */
package com.braberex.wtmc.vehicle;

public final class PlaneMouseInstructor {
    static final double MAX_BANK_DEG = 65.0D;
    private static final double FULL_ROLL_STICK_ERROR_DEG = 32.0D;
    // Once roll enters this band, release the input instead of feeding another
    // command.
    private static final double BANK_SETTLED_EPSILON_DEG = 0.35D;

    private PlaneMouseInstructor() {
    }

    public static Command command(double pitchDemand, double turnDemand, double currentBankDeg) {
        return command(pitchDemand, turnDemand, currentBankDeg, false);
    }

    public static Command command(double pitchDemand, double turnDemand, double currentBankDeg, boolean manualRollOverride) {
        double pitchStick = responseCurve(clamp(pitchDemand, -1.0D, 1.0D));
        double assistedTurnDemand = manualRollOverride ? 0.0D : turnDemand;
        // Example: turnDemand 0.5 gives curve 0.3 + 0.05 = 0.35, so the target is 65 * 0.35 =
        // 22.75 degrees.
        double targetBankDeg = MAX_BANK_DEG * responseCurve(clamp(assistedTurnDemand, -1.0D, 1.0D));
        double bankErrorDeg = wrapDegrees(targetBankDeg - currentBankDeg);
        // The stick is proportional to the error and saturates at 32 degrees of error: a 16 degree
        // error gives 0.5, and a 40 degree error clamps to 1.
        double rollStick = Math.abs(bankErrorDeg) <= BANK_SETTLED_EPSILON_DEG
            ? 0.0D
            : clamp(bankErrorDeg / FULL_ROLL_STICK_ERROR_DEG, -1.0D, 1.0D);
        return new Command(pitchStick, rollStick, targetBankDeg);
    }

    /**
     * Keeps -1, 0 and 1 fixed but softens mid-range input, so 0.5 maps to 0.35.
     */
    private static double responseCurve(double value) {
        return 0.6D * value + 0.4D * value * value * value;
    }

    /**
     * Java's % keeps the dividend's sign, so both corrections are needed; the result lies in
     * [-180, 180): 350 becomes -10 and -190 becomes 170.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Command(double pitchStick, double rollStick, double targetBankDeg) {
    }
}
