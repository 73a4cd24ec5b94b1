package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.networking.BattleStatusPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Top-centre overlay for the live battle.  Shows ticket counts (with a small bar comparing
 *  them visually), the count of red / neutral / blue caps, your own kill tally, and the
 *  current Support Points the local player has banked.
 *
 *  Skipped entirely if no {@link BattleStatusPayload} has arrived yet. */
@Environment(EnvType.CLIENT)
public final class BattleHud {

    private static final int BG_COLOR     = 0xB0101018;
    private static final int BORDER_COLOR = 0xFF60686F;
    private static final int COLOR_RED    = 0xFFFF5555;
    private static final int COLOR_BLUE   = 0xFF5555FF;
    private static final int COLOR_TEXT   = 0xFFE0E0E0;
    private static final int COLOR_NEUTRAL= 0xFFA0A8AF;
    private static final int COLOR_ACCENT = 0xFFE08A2E;
    private static final int PANEL_WIDTH  = 220;
    private static final int LINE_HEIGHT  = 10;
    private static final int MARGIN       = 4;
    private static final int TOP_MARGIN   = 4;
    private static final int BAR_HEIGHT   = 3;

    /** SP panel sits to the right of the battle panel so the two read as one cluster. */
    private static final int SP_PANEL_WIDTH = 64;
    private static final int SP_PANEL_GAP   = 4;

    private BattleHud() {}

    public static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("wtmc", "battle_hud"), BattleHud::render);
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;
        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();
        if (!hudConfig.show_battle_status) return;

        BattleStatusPayload status = BattleClientState.last();
        if (status == null) return;

        class_327 textRenderer = client.field_1772;
        // Fixed height: 4 margin + 10 tickets + 7 bar + 10 caps + 4 margin = 35 px. It must change
        // if rows are added.
        int panelHeight = 35;
        int screenWidth = context.method_51421();
        int x = (screenWidth - PANEL_WIDTH) / 2;
        int y = TOP_MARGIN;

        context.method_25294(x, y, x + PANEL_WIDTH, y + panelHeight, BG_COLOR);
        context.method_73198(x, y, PANEL_WIDTH, panelHeight, BORDER_COLOR);

        int textY = y + MARGIN;

        // Line 1: tickets — centred as one chunk. Compute the total width up front, then draw
        // "RED label", " - ", "BLUE label" sequentially starting from the chunk's left edge.
        String redPart  = "RED " + status.redTickets();
        String sep      = "  -  ";
        String bluePart = status.blueTickets() + " BLUE";
        // Measured on the joined string so the three coloured pieces centre as one. Each piece is
        // then advanced by its own width.
        int total = textRenderer.method_1727(redPart + sep + bluePart);
        int tx = x + (PANEL_WIDTH - total) / 2;
        context.method_51433(textRenderer, redPart, tx, textY, COLOR_RED, true);
        tx += textRenderer.method_1727(redPart);
        context.method_51433(textRenderer, sep, tx, textY, COLOR_NEUTRAL, true);
        tx += textRenderer.method_1727(sep);
        context.method_51433(textRenderer, bluePart, tx, textY, COLOR_BLUE, true);
        textY += LINE_HEIGHT;

        // Line 2: visual ticket-balance bar. Each side's length is scaled against the larger ticket total.
        int barWidth = PANEL_WIDTH - MARGIN * 2;
        int barX     = x + MARGIN;
        int barY     = textY;
        int center   = barX + barWidth / 2;
        int halfWidth = barWidth / 2;
        // At least 1 avoids dividing by zero at 0-0. The float keeps the ratios from truncating to
        // 0. For example, half 106 with red 50 and blue 100 gives lengths 53 and 106.
        float maxTickets = Math.max(1, Math.max(status.redTickets(), status.blueTickets()));
        int redLen  = Math.round(halfWidth * (status.redTickets() / maxTickets));
        int blueLen = Math.round(halfWidth * (status.blueTickets() / maxTickets));
        // Red grows left from the centre and blue grows right, leaving a 2 px slot for the marker.
        context.method_25294(center - redLen,  barY, center - 1, barY + BAR_HEIGHT, COLOR_RED);
        context.method_25294(center + 1,       barY, center + blueLen,  barY + BAR_HEIGHT, COLOR_BLUE);
        // Subtle centre marker so even 0-0 reads cleanly.
        context.method_25294(center - 1, barY, center + 1, barY + BAR_HEIGHT, COLOR_NEUTRAL);
        // The bar is only 3 px tall, so the next row moves up 7 px instead of a full line.
        textY += LINE_HEIGHT - 3;

        // Line 3: caps (R/N/B) and your own kills.
        String capsLine = "Caps: " + status.redCaps() + " / " + status.neutralCaps() + " / " + status.blueCaps()
                + "   Kills: " + status.yourKills();
        int capsWidth = textRenderer.method_1727(capsLine);
        context.method_51433(textRenderer, capsLine, x + (PANEL_WIDTH - capsWidth) / 2, textY, COLOR_TEXT, true);

        // Companion SP panel — sits just to the right of the battle panel.
        int spX = x + PANEL_WIDTH + SP_PANEL_GAP;
        context.method_25294(spX, y, spX + SP_PANEL_WIDTH, y + panelHeight, BG_COLOR);
        // The accent border sets the SP box apart from the battle panel.
        context.method_73198(spX, y, SP_PANEL_WIDTH, panelHeight, COLOR_ACCENT);
        String spLabel = "SP";
        String spValue = String.valueOf(status.yourSp());
        context.method_51433(textRenderer, spLabel,
                spX + (SP_PANEL_WIDTH - textRenderer.method_1727(spLabel)) / 2,
                y + MARGIN,
                COLOR_ACCENT, true);
        // The value sits 12 px below the label, inside the same 35 px height.
        context.method_51433(textRenderer, spValue,
                spX + (SP_PANEL_WIDTH - textRenderer.method_1727(spValue)) / 2,
                y + MARGIN + LINE_HEIGHT + 2,
                COLOR_TEXT, true);
    }
}
