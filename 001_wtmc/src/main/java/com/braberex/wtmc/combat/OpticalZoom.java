package com.braberex.wtmc.combat;

/**
 * Discrete optical zoom ladder for vehicle sights.
 *
 * <p>Integer step only; no continuous interpolation between levels.
 */
public final class OpticalZoom {

    /** Magnification factors by level index. */
    private static final float[] LEVELS = { 1.5f, 3.0f, 6.0f, 10.0f };

    public static final int DEFAULT_INDEX = 1; // 3.0x

    private OpticalZoom() {}

    public static int levelCount() { return LEVELS.length; }

    /** Clamp a requested index into the valid range. */
    public static int clampIndex(int index) {
        // An index of -5 maps to 0 and 9 maps to 3, so every caller gets a valid LEVELS index.
        return Math.max(0, Math.min(LEVELS.length - 1, index));
    }

    /** Step by one level in the sign of {@code direction}. */
    public static int step(int index, int direction) {
        if (direction == 0) return clampIndex(index);
        // Only the sign of direction is used, so a direction of 5 still moves one level.
        return clampIndex(index + Integer.signum(direction));
    }

    /** Magnification factor at an index (1.5/3.0/6.0/10.0). */
    public static float magnification(int index) {
        return LEVELS[clampIndex(index)];
    }

    /**
     * Optically narrowed FOV for a given base FOV (degrees) and zoom level:
     * <pre>
     *   tan(fov_zoom / 2) = tan(fov_base / 2) / F
     * </pre>
     * The base FOV is clamped to [1, 179] degrees first.
     */
    public static float magnifiedFov(float baseFovDegrees, int index) {
        // The clamp keeps the half-angle tangent finite at the top end and non-zero at the bottom.
        float base = Math.max(1.0f, Math.min(179.0f, baseFovDegrees));
        double halfRad = Math.toRadians(base) * 0.5;
        // A 70° base at index 1 (3.0x) gives tan(35°) = 0.700. Divided by 3 that is 0.233, whose
        // atan is 13.1°, so the result is about 26.3°.
        double narrowed = 2.0 * Math.atan(Math.tan(halfRad) / magnification(index));
        return (float) Math.toDegrees(narrowed);
    }
}
