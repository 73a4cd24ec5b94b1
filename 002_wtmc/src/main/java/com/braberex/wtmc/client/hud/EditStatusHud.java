/*
 * Draws a translucent status panel in the top-right corner while the player is near a vehicle in
 * edit mode. render finds the nearest editing VehicleEntity, and recomputes its stats and
 * validation issues only when its Blueprint instance differs from the cached one. It then turns
 * them into coloured text lines and sizes the panel from the line count. The cache lives in static
 * fields shared across frames, and the X-ray legend is appended below the panel when
 * EditClientState reports X-ray on.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.blueprint.BlueprintValidator;
import com.braberex.wtmc.blueprint.Limits;
import com.braberex.wtmc.client.edit.EditClientState;
import com.braberex.wtmc.core.ValidationIssue;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleStatsLite;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5575;
import net.minecraft.class_9779;

import org.joml.Vector3f;

/**
 * プレイヤー周囲 64 ブロック四方に編集中の {@link VehicleEntity} があるときだけ画面右上にパネルを出す。
 *
 * <p>表示内容:</p>
 * <ul>
 *   <li>最寄りの blueprint 名 / part 数 / module 数 / 総重量 / CoG</li>
 *   <li>SAVE_BLOCK / SPAWN_BLOCK / WARN の件数と最初の 3 件の要約</li>
 * </ul>
 *
 * <p>validator / stats は blueprint インスタンスをキーにキャッシュし、参照が変わったときだけ再計算する。</p>
 */
@Environment(EnvType.CLIENT)
public final class EditStatusHud {

    /**
     * The panel has a fixed width and is inset by MARGIN from the top and right screen edges,
     * while LINE_HEIGHT sets the vertical step for each text row.
     */
    private static final int PANEL_WIDTH = 170;
    private static final int MARGIN = 4;
    private static final int LINE_HEIGHT = 10;

    /**
     * Colours are ARGB ints; the background's alpha byte below 0xFF lets the world show through.
     */
    private static final int BG_COLOR = 0xB0101018;
    private static final int BORDER_COLOR = 0xFF60686F;
    private static final int COLOR_TITLE = 0xFFE08A2E;
    private static final int COLOR_TEXT = 0xFFE0E0E0;
    private static final int COLOR_SAVE_BLOCK = 0xFFFF5050;
    private static final int COLOR_SPAWN_BLOCK = 0xFFFFA040;
    private static final int COLOR_WARN = 0xFFFFE040;
    private static final int COLOR_OK = 0xFF80FF80;

    /**
     * The cache key is compared by reference, so only a new Blueprint instance, not an in-place
     * change, triggers recomputation of cachedStats and cachedIssues.
     */
    private static Blueprint cachedFor;
    private static VehicleStatsLite cachedStats;
    /**
     * Starts as an empty list and is replaced together with cachedFor and cachedStats whenever the
     * blueprint reference changes.
     */
    private static List<ValidationIssue> cachedIssues = List.of();

    private EditStatusHud() {}

    public static void register() {
        // addLast appends the element after the HUD elements already registered, so the panel is
        // drawn on top of them.
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "edit_status"),
                EditStatusHud::render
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

        // With no editing vehicle in range, or one without a blueprint, nothing is drawn and the
        // cache keeps its previous contents.
        VehicleEntity target = nearestEditingVehicle(client);
        if (target == null) {
            return;
        }
        Blueprint bp = target.getBlueprint();
        if (bp == null) {
            return;
        }

        // The stats and the validator run at most once per distinct blueprint instance rather than
        // once per frame.
        if (bp != cachedFor) {
            cachedFor = bp;
            cachedStats = VehicleStatsLite.compute(bp, WTMCMod.partRegistry());
            cachedIssues = BlueprintValidator.validate(bp, WTMCMod.partRegistry(), Limits.defaults());
        }

        // Issues are counted by severity here, and they are listed in their original order further
        // down.
        int saveBlocks = 0;
        int spawnBlocks = 0;
        int warns = 0;
        for (ValidationIssue i : cachedIssues) {
            switch (i.severity()) {
                case SAVE_BLOCK -> saveBlocks++;
                case SPAWN_BLOCK -> spawnBlocks++;
                case WARN -> warns++;
            }
        }
        // A null meta, null name or empty name all fall back to "(unsaved)".
        String name = bp.meta() != null && bp.meta().name() != null
                && !bp.meta().name().isEmpty()
                ? bp.meta().name() : "(unsaved)";
        Vector3f cog = cachedStats.centerOfGravity();

        List<Line> lines = new ArrayList<>();
        lines.add(new Line(name, COLOR_TITLE));
        lines.add(new Line("parts " + cachedStats.partCount()
                + " / modules " + cachedStats.moduleCount(), COLOR_TEXT));
        // The mass is stored in kilograms and shown in tonnes, so 12345 kg becomes "mass 12.35 t".
        lines.add(new Line(String.format("mass %.2f t", cachedStats.totalMassKg() / 1000.0), COLOR_TEXT));
        // The + flag always prints a sign, so x = 0.5 and z = -1.25 show as "x +0.50  z -1.25";
        // the y component is not shown.
        lines.add(new Line(String.format("CoG x %+.2f  z %+.2f", cog.x, cog.z), COLOR_TEXT));
        // With no issues the panel has five lines; otherwise it shows three count lines plus
        // summaries of up to the first three issues.
        if (saveBlocks + spawnBlocks + warns == 0) {
            lines.add(new Line("validation OK", COLOR_OK));
        } else {
            lines.add(new Line("SAVE_BLOCK " + saveBlocks, saveBlocks > 0 ? COLOR_SAVE_BLOCK : COLOR_TEXT));
            lines.add(new Line("SPAWN_BLOCK " + spawnBlocks, spawnBlocks > 0 ? COLOR_SPAWN_BLOCK : COLOR_TEXT));
            lines.add(new Line("WARN " + warns, warns > 0 ? COLOR_WARN : COLOR_TEXT));
            int shown = 0;
            for (ValidationIssue i : cachedIssues) {
                if (shown >= 3) {
                    break;
                }
                // Each summary joins code and message and is cut to 40 characters in that issue's
                // severity colour.
                lines.add(new Line("- " + trim(i.code() + " " + i.message(), 40), colorFor(i.severity())));
                shown++;
            }
        }

        class_327 font = client.field_1772;
        // Adding 8 gives 4 px of padding above and below, so five lines make 58 px and the maximum
        // of ten lines makes 108 px.
        int panelHeight = lines.size() * LINE_HEIGHT + 8;
        // The panel is anchored to the right edge, so a screen width of 427 gives x = 427 - 170 -
        // 4 = 253.
        int x = context.method_51421() - PANEL_WIDTH - MARGIN;
        int y = MARGIN;

        context.method_25294(x, y, x + PANEL_WIDTH, y + panelHeight, BG_COLOR);
        context.method_73198(x, y, PANEL_WIDTH, panelHeight, BORDER_COLOR);

        int textY = y + 4;
        for (Line line : lines) {
            context.method_51433(font, line.text, x + 4, textY, line.color, true);
            textY += LINE_HEIGHT;
        }

        if (EditClientState.isXrayEnabled()) {
            int rightEdge = x + PANEL_WIDTH;
            // The legend is right-aligned with the panel and placed 4 px below it.
            renderXrayLegend(context, font, rightEdge, y + panelHeight + 4);
        }
    }

    /**
     * X 線 ON 時に EditStatus パネル下にタイトルと 2 行のミニ凡例を表示。
     */
    private static void renderXrayLegend(class_332 ctx, class_327 font,
                                         int rightEdge, int y) {
        // Draws the X-ray legend box: a title row and two legend rows. Only the two legend strings
        // are measured, and 8 px is added for 4 px of padding on each side. The height of 38 is 4
        // + three 10 px rows + 4.
        String title = class_2561.method_43471("hud.wtmc.xray.title").getString();
        String armorLegend = class_2561.method_43471("hud.wtmc.xray.armor_legend").getString();
        String moduleLegend = class_2561.method_43471("hud.wtmc.xray.module_legend").getString();
        int maxText = Math.max(font.method_1727(armorLegend), font.method_1727(moduleLegend));
        int w = maxText + 8;
        int h = 38;
        int x = rightEdge - w;
        ctx.method_25294(x, y, x + w, y + h, BG_COLOR);
        ctx.method_73198(x, y, w, h, BORDER_COLOR);
        int ly = y + 4;
        ctx.method_51433(font, title, x + 4, ly, COLOR_TITLE, true);
        ly += 10;
        ctx.method_51433(font, armorLegend, x + 4, ly, COLOR_TEXT, true);
        ly += 10;
        ctx.method_51433(font, moduleLegend, x + 4, ly, COLOR_TEXT, true);
    }

    /**
     * A switch expression must cover every Severity constant to compile, so a new constant forces
     * an update here.
     */
    private static int colorFor(ValidationIssue.Severity severity) {
        return switch (severity) {
            case SAVE_BLOCK -> COLOR_SAVE_BLOCK;
            case SPAWN_BLOCK -> COLOR_SPAWN_BLOCK;
            case WARN -> COLOR_WARN;
        };
    }

    /**
     * Strings at or under the limit are returned unchanged; longer ones keep maxChars - 1
     * characters plus "…", so a 45-character string becomes 39 characters plus the ellipsis, 40 in
     * total.
     */
    private static String trim(String s, int maxChars) {
        return s.length() <= maxChars ? s : s.substring(0, maxChars - 1) + "…";
    }

    private static VehicleEntity nearestEditingVehicle(class_310 client) {
        // The box is built around the player's position with 64.0 on each axis, and the isEditing
        // predicate filters entities inside the world query itself.
        class_238 box = class_238.method_30048(client.field_1724.method_73189(), 64.0, 64.0, 64.0);
        List<VehicleEntity> entities = client.field_1687.method_18023(
                class_5575.method_31795(VehicleEntity.class),
                box,
                VehicleEntity::isEditing
        );
        if (entities.isEmpty()) {
            return null;
        }
        VehicleEntity nearest = null;
        double best = Double.MAX_VALUE;
        // A linear scan on method_5858 distances; the strict < keeps the first vehicle found when
        // two are equally close.
        for (VehicleEntity v : entities) {
            double d = v.method_5858(client.field_1724);
            if (d < best) {
                best = d;
                nearest = v;
            }
        }
        return nearest;
    }

    /**
     * Holds one rendered row: its text and its ARGB colour.
     */
    @Environment(EnvType.CLIENT)
    private record Line(String text, int color) {}
}
