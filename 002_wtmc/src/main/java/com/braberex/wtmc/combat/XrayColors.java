package com.braberex.wtmc.combat;

/**
 * Pure X-ray color table: armor thickness bands and module kind colors.
 */
public final class XrayColors {

    private XrayColors() {}

    private static final double[] THRESHOLDS_MM = { 20.0, 50.0, 100.0, 200.0 };

    /**
     * The table needs THRESHOLDS_MM.length + 2 entries, because bandIndex returns values from 0 to
     * length + 1.
     */
    private static final float[][] BAND_COLORS = {
            { 0.5f, 0.5f, 0.5f },   // 0 mm or less: grey
            { 0.2f, 0.4f, 1.0f },   // up to 20 mm: blue
            { 0.25f, 0.85f, 0.25f }, // up to 50 mm: green
            { 0.95f, 0.9f, 0.15f }, // up to 100 mm: yellow
            { 0.95f, 0.55f, 0.1f }, // up to 200 mm: orange
            { 0.9f, 0.15f, 0.15f }  // over 200 mm: red
    };

    public static int bandCount() {
        return BAND_COLORS.length;
    }

    public static double bandUpperBoundMm(int index) {
        // Band 0 means 0 mm or less, so its upper bound is 0; the last band is open-ended.
        if (index <= 0) return 0;
        int thresholdIdx = index - 1;
        if (thresholdIdx < THRESHOLDS_MM.length) {
            return THRESHOLDS_MM[thresholdIdx];
        }
        return Double.POSITIVE_INFINITY;
    }

    public static float[] bandColor(int index) {
        // Out-of-range indices are clamped to the first or last band. Callers get the shared table
        // array itself and must not write to it.
        return BAND_COLORS[Math.max(0, Math.min(index, BAND_COLORS.length - 1))];
    }

    public static int bandIndex(double mm) {
        if (mm <= 0) return 0;
        for (int i = 0; i < THRESHOLDS_MM.length; i++) {
            // Bounds are inclusive: exactly 50 mm is band 2 and 50.1 mm is band 3. NaN fails every
            // comparison and ends in the last band.
            if (mm <= THRESHOLDS_MM[i]) return i + 1;
        }
        return THRESHOLDS_MM.length + 1;
    }

    /** Band color for a surface thickness in millimeters. */
    public static float[] colorForThicknessMm(double mm) {
        return bandColor(bandIndex(mm));
    }

    private static final float[] MODULE_COLOR_CREW = new float[] { 0.25f, 1.0f, 0.25f };
    private static final float[] MODULE_COLOR_AMMO = new float[] { 1.0f, 0.56f, 0.13f };
    private static final float[] MODULE_COLOR_ENGINE = new float[] { 1.0f, 0.88f, 0.0f };
    private static final float[] MODULE_COLOR_FUEL = new float[] { 1.0f, 0.19f, 0.19f };

    /** Fixed color per ModuleKind. */
    public static float[] moduleKindColor(ModuleMap.ModuleKind kind) {
        // A null kind throws a NullPointerException from the switch.
        return switch (kind) {
            case CREW -> MODULE_COLOR_CREW;
            case AMMO -> MODULE_COLOR_AMMO;
            case ENGINE -> MODULE_COLOR_ENGINE;
            case FUEL -> MODULE_COLOR_FUEL;
        };
    }
}
