/*
 * Draws one gauge panel near the bottom-right corner for the vehicle whose seat the player sits
 * in. register adds render as the last HUD element, and render runs each frame. It returns early
 * unless the client world and player exist, the gauge is enabled in ClientHudConfig, a vehicle is
 * found through the seat, that vehicle is not being edited, and its sight is not aiming. Air
 * vehicles show a throttle or collective percentage over a ten-segment bar. Other vehicles show a
 * km/h readout over a two-sided speed bar, scaled by the vehicle's computed stats.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.VehicleSightState;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleStats;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * 計器パネル — 画面右下に 1 本のゲージを描く。
 *
 * <ul>
 *   <li>{@link VehicleEntity#isAirClass()} — THROTTLE (ローター機は COLLECTIVE) の 0..1 単極バー</li>
 *   <li>陸 / 海 — GROUND SPEED。ゼロ位置の右に前進 (最大速度比)、左に逆進 (逆進最大比) を塗る</li>
 * </ul>
 *
 * <p>照準中・編集中・HUD 非表示設定時は描かない。
 */
@Environment(EnvType.CLIENT)
public final class GaugeHud {

    /**
     * Layout in GUI pixels: MARGIN is the gap to the right screen edge, LINE_HEIGHT is the height
     * of the label row, and PANEL_PADDING is the inset on every side of the panel.
     */
    private static final int MARGIN = 4;
    private static final int GAUGE_WIDTH = 124;
    private static final int GAUGE_HEIGHT = 7;
    private static final int LINE_HEIGHT = 10;
    private static final int PANEL_PADDING = 5;

    // 陸/海 速度ゲージの逆進側の塗り色。
    private static final int COLOR_BAR_REVERSE = 0xFF3070A0;

    /**
     * 陸/海 速度ゲージのゼロ位置を決める逆進:前進のレンジ比 (1:3)。ゼロ位置はバー幅の 1/4。純表示用。
     */
    private static final float GROUND_REVERSE_TICK_RATIO = 1.0f / 3.0f;

    /**
     * ブロック毎 tick (= 20 m/s) → km/h の換算定数 (20 × 3.6)。
     */
    private static final float SPEED_BLOCKS_PER_TICK_TO_KMH = 72.0f;

    private GaugeHud() {
    }

    /**
     * Adds render after all previously registered HUD elements, under the id wtmc:gauge_hud.
     */
    public static void register() {
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "gauge_hud"),
                GaugeHud::render);
    }

    private static void render(class_332 gfx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }

        ClientHudConfig hudCfg = ClientHudConfig.getOrLoad();
        if (!hudCfg.show_gauge_hud) {
            return;
        }

        // Only a rider of a SeatEntity gets a vehicle here, so any other mount or standing on foot
        // hides the gauge.
        VehicleEntity vehicle = mountedVehicleOf(mc.field_1724);
        if (vehicle == null || vehicle.isEditing()) {
            return;
        }
        // While the sight view is aiming for this vehicle the gauge steps aside completely.
        if (com.braberex.wtmc.client.render.VehicleSightState.isAimingFor(vehicle)) {
            return;
        }

        final int panelWidth = PANEL_PADDING * 2 + GAUGE_WIDTH;
        final int rows = 1; // ラベル行は 1 行のみ
        // With the constants above, panelWidth is 5*2 + 124 = 134 and panelHeight is 5*2 + 10 + 1
        // + 7 + 1 = 29.
        final int panelHeight = PANEL_PADDING * 2 + LINE_HEIGHT * rows + 1 + GAUGE_HEIGHT + 1;
        int panelLeft;
        int panelTop;

        panelLeft = gfx.method_51421() - panelWidth - MARGIN;
        // The panel keeps MARGIN to the right edge, but its bottom sits 24 px above the screen
        // bottom. On a 480 px wide screen, for example, panelLeft = 480 - 134 - 4 = 342.
        panelTop = gfx.method_51443() - panelHeight - 24;

        // The frame colour depends on the vehicle class, and it is reused below for the throttle
        // percentage and the throttle bar.
        int frameColor = vehicle.isAirClass()
                ? -1002686
                : -10037537;
        TacticalHudStyle.drawPanel(gfx, panelLeft, panelTop, panelWidth, panelHeight, frameColor);

        class_327 font = mc.field_1772;
        int labelX = panelLeft + PANEL_PADDING;
        int y = panelTop + PANEL_PADDING;
        int barX = panelLeft + PANEL_PADDING;
        // The bar starts one pixel below the label row, at panelTop + 16. It ends at panelTop +
        // 23, which leaves 1 px plus the padding to reach the height of 29.
        int barY = y + LINE_HEIGHT + 1;

        if (vehicle.isAirClass()) {
            float throttle = vehicle.getThrottleDisplay();
            String throttleLabel = vehicle.hasRotorMobility() ? "COLLECTIVE" : "THROTTLE";
            // A display throttle of 0.42 becomes "42%". No clamping happens here, so the text
            // shows whatever getThrottleDisplay returns.
            String throttlePct = String.format("%.0f%%", throttle * 100.0);
            gfx.method_51433(font, throttleLabel, labelX, y, -6378834, true);
            // Right-aligns the percentage by subtracting its rendered width from the panel's inner
            // right edge.
            gfx.method_51433(font, throttlePct,
                    panelLeft + panelWidth - PANEL_PADDING - font.method_1727(throttlePct),
                    y, frameColor, true);
            drawUnipolarBar(gfx, barX, barY, GAUGE_WIDTH, GAUGE_HEIGHT, throttle,
                    frameColor);
        } else {
            float speedBpt = vehicle.getSpeed();
            // getSpeed is in blocks per tick, so a speed of 0.5 gives 36 km/h. A negative speed
            // carries through as reverse.
            float speedKmh = speedBpt * SPEED_BLOCKS_PER_TICK_TO_KMH;
            VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());
            // The stats hold m/s, so they are scaled by 3.6; a maxSpeedMs of 20, for example,
            // gives 72 km/h.
            float maxKmh = (float) (stats.maxSpeedMs() * 3.6);
            float reverseMaxKmh = (float) (stats.reverseMaxMs() * 3.6);
            String speedText = String.format("%.0f km/h", speedKmh);
            gfx.method_51433(font, "GROUND SPEED", labelX, y, -6378834, true);
            gfx.method_51433(font, speedText,
                    panelLeft + panelWidth - PANEL_PADDING - font.method_1727(speedText),
                    y, -10037537, true);
            drawGroundSpeedBar(gfx, barX, barY, GAUGE_WIDTH, GAUGE_HEIGHT, speedKmh,
                    maxKmh, reverseMaxKmh);
        }

    }

    /** 0..1 の単極バー (10 分割)。 */
    private static void drawUnipolarBar(class_332 gfx, int left, int top, int width, int height,
                                        float value, int fillColor) {
        // Forwards to TacticalHudStyle with a fixed segment count of 10. How value is bounded is
        // left to drawSegmentedBar.
        TacticalHudStyle.drawSegmentedBar(gfx, left, top, width, height, value, fillColor, 10);
    }

    /**
     * 陸/海 速度ゲージ。ゼロ位置の右に前進 (最大速度比)、左に逆進 (逆進最大比) を塗り、
     * ゼロ位置の区切り線とバー全幅 10 等分の目盛、外枠を描く。
     */
    private static void drawGroundSpeedBar(class_332 gfx, int left, int top, int width, int height,
                                           float speedKmh, float maxKmh, float reverseMaxKmh) {
        // バー背景
        gfx.method_25294(left, top, left + width, top + height, -534763219);

        // ゼロ位置 = バー幅の 1/4 (逆進:前進 = 1:3)。
        int centerX = left + Math.round(width * GROUND_REVERSE_TICK_RATIO / (1.0f + GROUND_REVERSE_TICK_RATIO));
        // For a width of 124, the zero position is round(124 * (1/3) / (4/3)) = 31 px from the
        // left. That leaves forwardWidth 93 and reverseWidth 31.
        int forwardWidth = (left + width) - centerX;
        int reverseWidth = centerX - left;

        // The branches exclude each other, and a limit of zero or below disables its side, so zero
        // speed or missing stats leave only the background. The fraction is capped at 1, so
        // overspeed fills exactly to the end. For example, 36 km/h against a 72 km/h maximum fills
        // round(93 * 0.5) = 47 px.
        if (speedKmh > 0 && maxKmh > 0) {
            // 前進スパン (ゼロ位置の右)
            float fraction = Math.min(speedKmh / maxKmh, 1.0f);
            int filled = Math.round(forwardWidth * fraction);
            // A very small speed can round to 0 px, and then nothing is filled.
            if (filled > 0) {
                gfx.method_25294(centerX, top, centerX + filled, top + height, -10037537);
            }
        } else if (speedKmh < 0 && reverseMaxKmh > 0) {
            // 逆進スパン (ゼロ位置の左、逆進最大に対する比率)
            float fraction = Math.min(-speedKmh / reverseMaxKmh, 1.0f);
            // Example: -10 km/h against a 20 km/h reverse maximum fills round(31 * 0.5) = 16 px to
            // the left of centerX.
            int filled = Math.round(reverseWidth * fraction);
            if (filled > 0) {
                gfx.method_25294(centerX - filled, top, centerX, top + height, COLOR_BAR_REVERSE);
            }
        }

        // ゼロ位置の区切り線 (上下に 1px はみ出す)。
        gfx.method_25294(centerX, top - 1, centerX + 1, top + height + 1, -986126);

        // バー全幅を 10 等分する目盛。
        for (int i = 1; i < 10; i++) {
            // The ticks divide the whole width, not the two sides, so the zero position at 31 px
            // does not fall on a tick. For width 124 the first three ticks are at 12, 25 and 37
            // px.
            int tickX = left + Math.round(width * i / 10.0f);
            gfx.method_25294(tickX, top, tickX + 1, top + height, -1039527917);
        }

        // 外枠
        gfx.method_73198(left, top, width, height, -1873781149);
    }

    /**
     * Returns null unless the entity from method_5854 is a SeatEntity; a seat returns its parent
     * vehicle, which may itself be null.
     */
    private static VehicleEntity mountedVehicleOf(class_1657 player) {
        if (player.method_5854() instanceof SeatEntity seat) {
            return seat.getParentVehicle();
        }
        return null;
    }
}
