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

/**
 * Top-of-screen score strip for a battle: RED/BLUE tickets, a ticket bar, capture counts and
 * your kills, plus a spawn-point panel. Shown only while a battle status has been received.
 */
@Environment(EnvType.CLIENT)
public final class BattleHud {

    private static final int PANEL_WIDTH = 250;
    private static final int LINE_HEIGHT = 10;
    private static final int MARGIN = 5;
    private static final int TOP_MARGIN = 4;
    /** Ticket bar height under the ticket row. */
    private static final int BAR_HEIGHT = 5;
    /** Spawn-point panel to the right of the score strip. */
    private static final int SP_PANEL_WIDTH = 54;
    private static final int SP_PANEL_GAP = 4;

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
        int panelHeight = 36;
        // Score strip + separate spawn-point panel. The score strip is centred on screen; on a
        // screen too narrow for both panels it is pinned to the left edge instead.
        int combinedWidth = PANEL_WIDTH + SP_PANEL_GAP + SP_PANEL_WIDTH;
        // A screen narrower than 316 px (250 + 4 + 54 + 8) pins the strip 4 px from the left;
        // otherwise the strip alone is centred, moved left only as far as keeps the spawn-point
        // panel 4 px from the right edge.
        int x = context.method_51421() < combinedWidth + 8 ? 4
                : Math.min((context.method_51421() - PANEL_WIDTH) / 2, context.method_51421() - combinedWidth - 4);
        int y = TOP_MARGIN;
        TacticalHudStyle.drawPanel(context, x, y, PANEL_WIDTH, panelHeight, 0xFF9EAAAE);

        int center = x + PANEL_WIDTH / 2;
        int textY = y + MARGIN - 1;
        // RED drawn with the warm faction colour, BLUE with the cool one.
        String redLabel = "RED  " + status.redTickets();
        String blueLabel = status.blueTickets() + "  BLUE";
        context.method_51433(textRenderer, redLabel, x + MARGIN, textY, 0xFFF05A58, true);
        context.method_51433(textRenderer, blueLabel, x + PANEL_WIDTH - MARGIN - textRenderer.method_1727(blueLabel), textY, 0xFF5A9EF0, true);
        context.method_51433(textRenderer, "BATTLE", center - textRenderer.method_1727("BATTLE") / 2, textY, 0xFF9EAAAE, true);

        // Ticket bar — red grows from the centre leftward, blue rightward, each scaled against
        // the larger ticket count.
        int barY = textY + LINE_HEIGHT + 1;
        int halfWidth = 120;
        // The floor of 1 avoids dividing by zero when both sides are at zero, which leaves both
        // bars empty. With 300 vs 150, red fills 120 px and blue 60 px.
        float maxTickets = Math.max(1, Math.max(status.redTickets(), status.blueTickets()));
        int redLen = Math.round(halfWidth * (status.redTickets() / maxTickets));
        int blueLen = Math.round(halfWidth * (status.blueTickets() / maxTickets));
        // The dark tracks are drawn first and the fills on top. Both leave a 4 px gap at the
        // centre for the origin marker.
        context.method_25294(center - halfWidth, barY, center - 2, barY + BAR_HEIGHT, 0xE020292D);
        context.method_25294(center + 2, barY, center + halfWidth, barY + BAR_HEIGHT, 0xE020292D);
        if (redLen > 2) context.method_25294(center - redLen, barY, center - 2, barY + BAR_HEIGHT, 0xFFF05A58);
        if (blueLen > 2) context.method_25294(center + 2, barY, center + blueLen, barY + BAR_HEIGHT, 0xFF5A9EF0);
        // Tick marks — five per side, dividing each half into sixths.
        for (int i = 1; i < 6; i++) {
            // With halfWidth 120, ticks fall every 20 px out from the centre.
            int leftTick = center - Math.round(halfWidth * (i / 6.0F));
            int rightTick = center + Math.round(halfWidth * (i / 6.0F));
            context.method_25294(leftTick, barY, leftTick + 1, barY + BAR_HEIGHT, 0xC20A1013);
            context.method_25294(rightTick, barY, rightTick + 1, barY + BAR_HEIGHT, 0xC20A1013);
        }
        // Centre origin marker.
        context.method_25294(center - 1, barY - 1, center + 1, barY + BAR_HEIGHT + 1, 0xFFF0F3F2);

        int infoY = barY + BAR_HEIGHT + 3;
        String caps = "CAP  " + status.redCaps() + "  /  " + status.neutralCaps() + "  /  " + status.blueCaps();
        String kills = "KILLS  " + status.yourKills();
        context.method_51433(textRenderer, caps, x + MARGIN, infoY, 0xFF9EAAAE, true);
        context.method_51433(textRenderer, kills, x + PANEL_WIDTH - MARGIN - textRenderer.method_1727(kills), infoY, 0xFFF0F3F2, true);

        // Companion panel — current spawn points, right of the score strip with the same height.
        int spX = x + PANEL_WIDTH + SP_PANEL_GAP;
        TacticalHudStyle.drawPanel(context, spX, y, SP_PANEL_WIDTH, panelHeight, 0xFFF0B342);
        String spLabel = "SPAWN";
        String spValue = String.valueOf(status.yourSp());
        int labelX = spX + (SP_PANEL_WIDTH - textRenderer.method_1727(spLabel)) / 2;
        int valueX = spX + (SP_PANEL_WIDTH - textRenderer.method_1727(spValue)) / 2;
        context.method_51433(textRenderer, spLabel, labelX, y + MARGIN - 1, 0xFFF0B342, true);
        context.method_51433(textRenderer, spValue, valueX, y + 18, 0xFFF0F3F2, true);
    }
}
