/*
 * Draws TacticalHudStyle shapes into fresh contexts and compares the recorded draw calls with
 * exact rectangles and colours. fills() keeps only the fill draws of one colour, so each check can
 * pick out the accent, the bar fill or the background apart from the other draws.
 */
package com.braberex.wtmc.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

/** The HUD style every panel of U3–U8 is drawn with: panels, segmented bars, corner brackets. */
class TacticalHudStyleTest {

    private static List<class_332.Draw> fills(class_332 context, int color) {
        return context.draws().stream().filter(d -> d.kind().equals("fill") && d.color() == color).toList();
    }

    @Test
    void panelIsSkippedWhenTooSmallAndCarriesAnAccentBarOfAThirdOfItsWidth() {
        class_332 tiny = new class_332(100, 100);
        // A panel only 5 wide records no draws at all.
        TacticalHudStyle.drawPanel(tiny, 0, 0, 5, 40, 0xFF123456);
        assertTrue(tiny.draws().isEmpty());
        class_332 context = new class_332(100, 100);
        // A 60 by 30 panel at (10, 20) is first filled with PANEL_BG from x 12 to 68, 2 in from
        // each side, over its full height. Its accent in the given colour runs from x 18 to 30
        // along the top two rows, y 20 to 22.
        TacticalHudStyle.drawPanel(context, 10, 20, 60, 30, 0xFF123456);
        assertEquals(List.of(new class_332.Draw("fill", 18, 20, 30, 22, 0xFF123456, null)), fills(context, 0xFF123456));
        assertEquals(new class_332.Draw("fill", 12, 20, 68, 50, TacticalHudStyle.PANEL_BG, null), context.draws().get(0));
    }

    @Test
    void segmentedBarClampsItsFillAndDividesTheTrack() {
        class_332 context = new class_332(100, 100);
        // A 0.5 fill of a 60-wide bar ends at x 30; three segments put PANEL_BG dividers at x 20
        // and 40, and the track outline is a single stroke.
        TacticalHudStyle.drawSegmentedBar(context, 0, 0, 60, 6, 0.5, 0xFF00FF00, 3);
        assertEquals(List.of(new class_332.Draw("fill", 0, 0, 30, 6, 0xFF00FF00, null)), fills(context, 0xFF00FF00));
        assertEquals(List.of(20, 40), fills(context, TacticalHudStyle.PANEL_BG).stream().map(class_332.Draw::x1).toList());
        assertEquals(1, context.count("stroke"));
        class_332 over = new class_332(100, 100);
        // A fraction of 1.7 is cut to the full width of 60, and NaN draws no fill.
        TacticalHudStyle.drawSegmentedBar(over, 0, 0, 60, 6, 1.7, 0xFF00FF00, 1);
        assertEquals(60, fills(over, 0xFF00FF00).get(0).x2());
        class_332 nan = new class_332(100, 100);
        TacticalHudStyle.drawSegmentedBar(nan, 0, 0, 60, 6, Double.NaN, 0xFF00FF00, 1);
        assertTrue(fills(nan, 0xFF00FF00).isEmpty());
    }

    @Test
    void cornerBracketsDrawEightArmsClampedToTheHalfSize() {
        class_332 context = new class_332(100, 100);
        // Brackets around (50, 50) with half-size 5 and arm length 9: the arms are cut to 5, so
        // the first one runs from x 45 to 50 at y 45, one pixel thick, and eight arms are drawn.
        TacticalHudStyle.drawCornerBrackets(context, 50, 50, 5, 9, 0xFFFFFFFF);
        List<class_332.Draw> arms = fills(context, 0xFFFFFFFF);
        assertEquals(8, arms.size());
        assertEquals(new class_332.Draw("fill", 45, 45, 50, 46, 0xFFFFFFFF, null), arms.get(0));
    }
}
