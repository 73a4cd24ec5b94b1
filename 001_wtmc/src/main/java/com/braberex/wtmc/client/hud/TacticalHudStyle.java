/*
 * Shared colours and static drawing helpers for the tactical HUD: panels, segmented bars, corner
 * brackets and tape ticks. Each helper builds its shape from rectangle calls on the given context,
 * layered in call order, so later calls paint over earlier ones.
 */
package com.braberex.wtmc.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class TacticalHudStyle {
    public static final int PANEL_BG = 0xC20A1013;
    public static final int PANEL_INNER = 0xA0182227;
    public static final int BORDER = 0xD07A898F;
    public static final int BORDER_DIM = 0x90505E63;
    public static final int TEXT = 0xFFF0F3F2;
    public static final int TEXT_DIM = 0xFF9EAAAE;
    public static final int ACCENT = 0xFFF0B342;
    public static final int CYAN = 0xFF66D6DF;
    public static final int GOOD = 0xFF75D38A;
    /**
     * Same value as ACCENT.
     */
    public static final int WARNING = 0xFFF0B342;
    public static final int DANGER = 0xFFFF5A4F;
    public static final int TEAM_RED = 0xFFF05A58;
    public static final int TEAM_BLUE = 0xFF5A9EF0;
    public static final int BAR_BG = 0xE020292D;

    private TacticalHudStyle() {
    }

    /**
     * Draws a panel with 2-pixel notched corners, an inner face inset 3 pixels and a 2-pixel
     * accent bar along the top from x+8 to x+max(9, width/3); that is x+34 for width 102, while
     * any width under 30 leaves a bar 1 pixel wide.
     */
    public static void drawPanel(class_332 context, int x, int y, int width, int height, int accent) {
        // Below 6 pixels the 3-pixel inner inset on both sides would leave no face, so nothing is
        // drawn.
        if (width < 6 || height < 6) {
            return;
        }
        // Main slab with stepped corners.
        context.method_25294(x + 2, y, x + width - 2, y + height, PANEL_BG);
        // Together with the previous slab this forms a cross that leaves each 2 by 2 corner
        // uncovered.
        context.method_25294(x, y + 2, x + width, y + height - 2, PANEL_BG);
        context.method_25294(x + 3, y + 3, x + width - 3, y + height - 3, PANEL_INNER);
        // Border: brighter top edge, dim sides, bottom and corner steps.
        context.method_25294(x + 2, y, x + width - 2, y + 1, BORDER);
        context.method_25294(x + 2, y + height - 1, x + width - 2, y + height, BORDER_DIM);
        context.method_25294(x, y + 2, x + 1, y + height - 2, BORDER_DIM);
        context.method_25294(x + width - 1, y + 2, x + width, y + height - 2, BORDER_DIM);
        context.method_25294(x + 1, y + 1, x + 3, y + 2, BORDER_DIM);
        context.method_25294(x + width - 3, y + 1, x + width - 1, y + 2, BORDER_DIM);
        context.method_25294(x + 1, y + height - 2, x + 3, y + height - 1, BORDER_DIM);
        context.method_25294(x + width - 3, y + height - 2, x + width - 1, y + height - 1, BORDER_DIM);
        // Top accent bar.
        context.method_25294(x + 8, y, x + Math.max(9, width / 3), y + 2, accent);
    }

    public static void drawSegmentedBar(class_332 context, int x, int y, int width, int height, double fraction, int fillColor, int segments) {
        // Clamped to 0..1; a NaN fraction passes through the clamp but Math.round turns it into 0
        // below, so the bar stays empty.
        fraction = Math.max(0.0, Math.min(1.0, fraction));
        context.method_25294(x, y, x + width, y + height, BAR_BG);
        // Example: width 50 at fraction 0.33 gives round(16.5) = 17 filled pixels.
        int filled = (int) Math.round(width * fraction);
        if (filled > 0) {
            context.method_25294(x, y, x + filled, y + height, fillColor);
        }
        if (segments > 1) {
            for (int i = 1; i < segments; i++) {
                // Dividers go at even fractions of the width and are drawn after the fill so they
                // cut across it; 4 segments over 50 pixels put them at 13, 25 and 38.
                int tickX = x + Math.round((width * i) / (float) segments);
                context.method_25294(tickX, y, tickX + 1, y + height, PANEL_BG);
            }
        }
        // The outline is drawn last so it sits above the fill and the dividers.
        context.method_73198(x, y, width, height, BORDER_DIM);
    }

    public static void drawCornerBrackets(class_332 context, int cx, int cy, int half, int arm, int color) {
        // The arm is clamped to at most half, so the brackets of opposite corners meet at the
        // centre without crossing it, and to no less than 2, which wins when half is under 2.
        arm = Math.max(2, Math.min(arm, half));
        // Top-left
        context.method_25294(cx - half, cy - half, cx - half + arm, cy - half + 1, color);
        context.method_25294(cx - half, cy - half, cx - half + 1, cy - half + arm, color);
        // Top-right
        context.method_25294(cx + half - arm, cy - half, cx + half, cy - half + 1, color);
        context.method_25294(cx + half - 1, cy - half, cx + half, cy - half + arm, color);
        // Bottom-left
        context.method_25294(cx - half, cy + half - 1, cx - half + arm, cy + half, color);
        context.method_25294(cx - half, cy + half - arm, cx - half + 1, cy + half, color);
        // Bottom-right
        context.method_25294(cx + half - arm, cy + half - 1, cx + half, cy + half, color);
        context.method_25294(cx + half - 1, cy + half - arm, cx + half, cy + half, color);
    }

    public static void drawTapeTicks(class_332 context, int x, int y, int width, int height, int color) {
        int center = y + height / 2;
        // Five ticks at 10-pixel steps, from 20 above to 20 below the vertical centre and aligned
        // to the right edge; the centre tick is 8 long and the rest 4.
        for (int offset = -20; offset <= 20; offset += 10) {
            int tickY = center + offset;
            int length = offset == 0 ? 8 : 4;
            context.method_25294(x + width - length, tickY, x + width, tickY + 1, color);
        }
        // Lines framing the center tick
        context.method_25294(x + 2, center - 6, x + width - 2, center - 5, BORDER_DIM);
        context.method_25294(x + 2, center + 6, x + width - 2, center + 7, BORDER_DIM);
    }
}
