/*
 * Draws a speed or throttle gauge panel in the bottom-right corner while the player sits in a
 * SeatEntity of a vehicle that is not being edited. It only draws when the gauge is enabled in
 * ClientHudConfig, which is read through getOrLoad on every frame. Air-class vehicles show a
 * throttle percentage, labelled COLLECTIVE for rotor mobility and THROTTLE otherwise, with a
 * one-sided bar. Ground vehicles convert speed to km/h and show a two-sided bar whose zero axis
 * splits a short reverse zone on the left from a longer forward zone on the right.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.WTMCMod;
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
 * 車両に乗車中、画面右下に表示するゲージ。
 *
 * <ul>
 *   <li>航空機: THROTTLE (ヘリは COLLECTIVE) の % 表示とゲージバー</li>
 *   <li>地上車両: 速度 km/h 数値と速度ゲージバー (前進域は最大速度比、後退域は 0 から左方向へ表示)</li>
 * </ul>
 *
 * <p>{@code EditStatusHud} の右上とぶつからないように画面右下に配置する。</p>
 */
@Environment(EnvType.CLIENT)
public final class GaugeHud {

    /**
     * The panel's inner width is GAUGE_WIDTH, with PANEL_PADDING on every side; the label row is
     * LINE_HEIGHT tall and sits LABEL_GAP above the bar.
     */
    private static final int MARGIN = 4;
    private static final int GAUGE_WIDTH = 120;
    private static final int GAUGE_HEIGHT = 10;
    private static final int LABEL_GAP = 2;

    private static final int LINE_HEIGHT = 10;
    private static final int PANEL_PADDING = 4;

    /**
     * These are ARGB colours; the panel background and border match EditStatusHud's values.
     */
    private static final int BG_COLOR = 0xB0101018;
    private static final int BORDER_COLOR = 0xFF60686F;
    private static final int COLOR_TITLE = 0xFFE08A2E;
    private static final int COLOR_TEXT = 0xFFE0E0E0;
    private static final int COLOR_BAR_EMPTY = 0xFF404040;
    private static final int COLOR_BAR_THROTTLE = 0xFFE0A82E;
    private static final int COLOR_BAR_SPEED = 0xFF60D0E0;
    private static final int COLOR_BAR_REVERSE = 0xFF3070A0;

    /**
     * 後進域の幅を前進域の幅に対する比で表したもの。前進域は 0 軸から右端まで。
     */
    private static final float GROUND_REVERSE_TICK_RATIO = 1.0f / 3.0f;
    /** blocks/tick → km/h の換算: 1 block = 1 m、1 sec = 20 tick、1 km = 1000 m */
    private static final float SPEED_BLOCKS_PER_TICK_TO_KMH = 20f * 3600f / 1000f;  // =72

    private GaugeHud() {}

    public static void register() {
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "gauge_hud"),
                GaugeHud::render
        );
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        if (client.field_1690.field_1842) {
            return;
        }
        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();
        if (!hudConfig.show_gauge_hud) {
            return;
        }

        VehicleEntity vehicle = mountedVehicleOf(client.field_1724);
        if (vehicle == null) {
            return;
        }
        if (vehicle.isEditing()) {
            // 編集中はゲージを出さない
            return;
        }

        // The panel is 4 + 10 + 2 + 10 + 4 = 30 px tall and 128 px wide; on a screen 240 units
        // tall its top sits at 240 - 30 - 24 = 186.
        int panelHeight = PANEL_PADDING * 2 + LINE_HEIGHT + LABEL_GAP + GAUGE_HEIGHT;
        int panelWidth = GAUGE_WIDTH + PANEL_PADDING * 2;
        int x = context.method_51421() - panelWidth - MARGIN;
        // EditStatusHud の下に重ならないように下方配置
        int y = context.method_51443() - panelHeight - 24;

        context.method_25294(x, y, x + panelWidth, y + panelHeight, BG_COLOR);
        context.method_73198(x, y, panelWidth, panelHeight, BORDER_COLOR);

        class_327 font = client.field_1772;
        int textX = x + PANEL_PADDING;
        int textY = y + PANEL_PADDING;
        int barX = x + PANEL_PADDING;
        int barY = textY + LINE_HEIGHT + LABEL_GAP;
        int barWidth = GAUGE_WIDTH;

        // Both air branches draw the same bar from getThrottleDisplay; only the label text
        // differs.
        if (vehicle.isAirClass()) {
            boolean isHeli = vehicle.hasRotorMobility();
            float value = vehicle.getThrottleDisplay();
            if (isHeli) {
                // ヘリは COLLECTIVE、固定翼は THROTTLE と表記する。
                String label = String.format("COLLECTIVE %.0f%%", value * 100.0);
                context.method_51433(font, label, textX, textY, COLOR_TITLE, true);
                drawUnipolarBar(context, barX, barY, barWidth, GAUGE_HEIGHT, value, COLOR_BAR_THROTTLE);
            } else {
                String label = String.format("THROTTLE %.0f%%", value * 100.0);
                context.method_51433(font, label, textX, textY, COLOR_TITLE, true);
                drawUnipolarBar(context, barX, barY, barWidth, GAUGE_HEIGHT, value, COLOR_BAR_THROTTLE);
            }
        } else {
            // getSpeed is in blocks per tick, and its sign is kept so that negative values drive
            // the reverse side of the bar; 0.5 blocks/tick gives 36 km/h.
            float speedBpt = vehicle.getSpeed();
            float speedKmh = speedBpt * SPEED_BLOCKS_PER_TICK_TO_KMH;
            VehicleStats stats = vehicle.getOrComputeStats(WTMCMod.partRegistry());
            // The stats speeds are in m/s, and multiplying by 3.6 converts them to km/h, so 20 m/s
            // becomes 72 km/h.
            float maxKmh = (float) (stats.maxSpeedMs() * 3.6);
            float reverseMaxKmh = (float) (stats.reverseMaxMs() * 3.6);
            String label = String.format("%.0f km/h", speedKmh);
            context.method_51433(font, label, textX, textY, COLOR_TITLE, true);
            drawGroundSpeedBar(context, barX, barY, barWidth, GAUGE_HEIGHT,
                    speedKmh, maxKmh, reverseMaxKmh);
        }
    }

    /**
     * 0..1 正規化のラフゲージ。filled 部分を明るく、空部分を暗くして frame を描く。
     */
    private static void drawUnipolarBar(class_332 context, int x, int y, int width, int height,
                                        float fraction, int fillColor) {
        // Out-of-range input is clamped first, so 1.2 fills the whole bar and -0.1 leaves it
        // empty.
        fraction = Math.max(0f, Math.min(1f, fraction));
        context.method_25294(x, y, x + width, y + height, COLOR_BAR_EMPTY);
        // The fill width is rounded to whole pixels, so 0.756 × 120 = 90.72 becomes 91 px.
        int filled = Math.round(width * fraction);
        if (filled > 0) {
            context.method_25294(x, y, x + filled, y + height, fillColor);
        }
        context.method_73198(x, y, width, height, BORDER_COLOR);
    }

    /**
     * 0 軸を持つ双極ゲージ。前進は 0 軸の右側に speedKmh / maxKmh、
     * 後進は左側に -speedKmh / reverseMaxKmh の割合で充填する。
     */
    private static void drawGroundSpeedBar(class_332 context, int x, int y, int width, int height,
                                           float speedKmh, float maxKmh, float reverseMaxKmh) {
        context.method_25294(x, y, x + width, y + height, COLOR_BAR_EMPTY);
        // The zero axis sits at a fraction r / (1 + r) of the width, which makes the reverse width
        // r times the forward width.
        int zeroX = x + Math.round(width * GROUND_REVERSE_TICK_RATIO / (1 + GROUND_REVERSE_TICK_RATIO));
        int forwardWidth = (x + width) - zeroX;
        int reverseWidth = zeroX - x;
        // Zero speed or a non-positive limit leaves the bar empty; with forward width 90, 36 of 72
        // km/h fills 45 px, and anything above the limit fills all 90.
        if (speedKmh > 0f && maxKmh > 0f) {
            float fraction = Math.min(1f, speedKmh / maxKmh);
            int filled = Math.round(forwardWidth * fraction);
            if (filled > 0) {
                context.method_25294(zeroX, y, zeroX + filled, y + height, COLOR_BAR_SPEED);
            }
        } else if (speedKmh < 0f && reverseMaxKmh > 0f) {
            // The speed is negated to get a positive magnitude; -10 km/h against a 20 km/h reverse
            // limit fills half of the 30 px zone, 15 px, extending leftwards from the axis.
            float fraction = Math.min(1f, (-speedKmh) / reverseMaxKmh);
            int filled = Math.round(reverseWidth * fraction);
            if (filled > 0) {
                context.method_25294(zeroX - filled, y, zeroX, y + height, COLOR_BAR_REVERSE);
            }
        }
        // 0 軸を枠線色の細線で描く
        context.method_25294(zeroX, y, zeroX + 1, y + height, BORDER_COLOR);
        context.method_73198(x, y, width, height, BORDER_COLOR);
    }

    /**
     * Returns the seat's parent vehicle only when the entity from method_5854 is a SeatEntity;
     * riding anything else, or nothing, yields null and hides the gauge.
     */
    private static VehicleEntity mountedVehicleOf(class_1657 player) {
        if (player.method_5854() instanceof SeatEntity seat) {
            return seat.getParentVehicle();
        }
        return null;
    }
}
