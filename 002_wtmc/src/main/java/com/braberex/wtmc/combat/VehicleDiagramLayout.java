package com.braberex.wtmc.combat;

/**
 * Fits a vehicle's LOCAL XZ bounds into an on-screen panel — center on the
 * middle of the bounds, choose a single scale that fits both spans in the
 * panel (so aspect is preserved, no distortion), then map a local point to
 * integer panel pixels.
 */
public final class VehicleDiagramLayout {

    private VehicleDiagramLayout() {}

    /**
     * A fitted projection for ONE panel rect. Hold it and {@link
     * #project(double, double)} local points → panel pixels.
     */
    public record Projection(int panelMinX, int panelMinY, int panelWidth, int panelHeight,
                             double scale, double centerLocalX, double centerLocalZ) {

        /**
         * {@code localX/localZ → [px, py]} in screen pixels. Local +X is
         * screen right; local +Z is up-screen (so the Z offset is flipped).
         */
        public int[] project(double localX, double localZ) {
            // Worked example: with a panel at x 10, width 200 and scale 5, a point 2 blocks right
            // of centre lands at 10 + 100 + 10 = 120.
            int px = panelMinX + panelWidth / 2
                + (int) Math.round((localX - centerLocalX) * scale);
            // Subtracting flips Z, so a larger local Z draws higher on screen.
            int py = panelMinY + panelHeight / 2
                - (int) Math.round((localZ - centerLocalZ) * scale);
            return new int[] {px, py};
        }
    }

    /**
     * The fit-to-panel SCALE — the largest uniform px-per-block that
     * fits the ENTIRE {@code extentX × extentZ} LOCAL span into a
     * panel of {@code panelWidth × panelHeight} pixels, less a uniform
     * {@code paddingPx} on each side (usable size is at least 1 px).
     *
     * <p>Returns 1.0 for a degenerate (≤ 0) extent.
     *
     * @param extentX local-X span in blocks ({@code maxX - minX})
     * @param extentZ local-Z span in blocks ({@code maxZ - minZ})
     * @param panelWidth pixel width of the panel (subtracts 2 × padding)
     * @param panelHeight pixel height of the panel (subtracts 2 × padding)
     * @param paddingPx uniform inset on both axes
     * @return pixels per local block (1.0 for a degenerate extent)
     */
    public static double fitScale(double extentX, double extentZ,
                                  int panelWidth, int panelHeight, int paddingPx) {
        // Clamped to 1 so that padding larger than the panel still leaves a positive usable size.
        double usableW = Math.max(1, panelWidth  - paddingPx * 2);
        double usableH = Math.max(1, panelHeight - paddingPx * 2);
        // A zero span on either axis returns 1.0, even when the other span is positive.
        if (extentX <= 0 || extentZ <= 0) return 1.0;
        // Worked example: usable 180 by 80 with extent 6 by 4 gives 30 and 20, so the scale is 20
        // px per block. Z fills the panel and X has room to spare.
        double scaleX = usableW / extentX;
        double scaleZ = usableH / extentZ;
        // The smaller per-axis scale makes both spans fit; aspect is
        // preserved (no per-axis stretch).
        return Math.min(scaleX, scaleZ);
    }

    /**
     * Fit {@code [minX..maxX] × [minZ..maxZ]} (local blocks) into the panel.
     *
     * @param minX minimum local X in blocks
     * @param maxX maximum local X in blocks
     * @param minZ minimum local Z in blocks
     * @param maxZ maximum local Z in blocks
     * @param panelMinX panel left edge in screen px
     * @param panelMinY panel top edge in screen px
     * @param panelWidth panel width in px
     * @param panelHeight panel height in px
     * @param paddingPx uniform inset so geometry doesn't touch the rim
     * @return a {@link Projection}; {@link Projection#project} maps blocks→px
     */
    public static Projection fit(double minX, double maxX, double minZ, double maxZ,
                                 int panelMinX, int panelMinY, int panelWidth, int panelHeight,
                                 int paddingPx) {
        double extentX = maxX - minX;   // local blocks, may be 0
        double extentZ = maxZ - minZ;
        double scale = fitScale(extentX, extentZ, panelWidth, panelHeight, paddingPx);
        // The projection centres on the midpoint of the bounds, so the spare room on the looser
        // axis is split equally on both sides.
        double centerX = (minX + maxX) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;
        return new Projection(panelMinX, panelMinY, panelWidth, panelHeight,
            scale, centerX, centerZ);
    }
}
