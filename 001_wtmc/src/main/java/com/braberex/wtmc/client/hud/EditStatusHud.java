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
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5575;
import net.minecraft.class_9779;

import org.joml.Vector3f;

/**
 * Persistent edit-mode status panel (top-right). Shows live stats of the
 * vehicle you're editing: mass / CoG / part count / validation status.
 *
 * <p>Refreshes the stats and the validator only when the vehicle's
 * {@link Blueprint} identity changes (via the cache in {@link #cachedFor}),
 * so they are not recomputed every frame.
 *
 * <p>If no editing vehicle is nearby, the panel is hidden entirely.
 */
@Environment(EnvType.CLIENT)
public final class EditStatusHud {

    private static final int PANEL_WIDTH = 170;
    private static final int MARGIN = 4;
    private static final int LINE_HEIGHT = 10;

    // Semi-transparent dark background + border.
    private static final int BG_COLOR = 0xC20A1013;
    private static final int BORDER_COLOR = 0xD07A898F;
    private static final int COLOR_TITLE = 0xFFF0B342;   // amber header
    private static final int COLOR_TEXT = 0xFFF0F3F2;    // off-white
    private static final int COLOR_SAVE_BLOCK = 0xFFFF5050;
    private static final int COLOR_SPAWN_BLOCK = 0xFFFFA040;
    private static final int COLOR_WARN = 0xFFFFE040;
    private static final int COLOR_OK = 0xFF80FF80;

    /** Cached stats and validation result; recomputed only when the vehicle's
     *  blueprint identity flips (i.e. {@code getBlueprint()} returns a
     *  different object). Compared by reference. */
    private static Blueprint cachedFor = null;
    private static VehicleStatsLite cachedStats = null;
    private static List<ValidationIssue> cachedIssues = List.of();

    private EditStatusHud() {}

    public static void register() {
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "edit_status"),
                EditStatusHud::render);
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;

        VehicleEntity vehicle = nearestEditingVehicle(client);
        if (vehicle == null) return;

        Blueprint bp = vehicle.getBlueprint();
        // A null blueprint draws nothing and leaves the cache untouched.
        if (bp == null) return;

        // Compares by reference, so only a new Blueprint object triggers a recompute. Changes made
        // to the same object keep the cached stats and issues.
        if (bp != cachedFor) {
            cachedFor = bp;
            cachedStats = VehicleStatsLite.compute(bp, WTMCMod.partRegistry());
            cachedIssues = BlueprintValidator.validate(bp, WTMCMod.partRegistry(), Limits.defaults());
        }

        // Tally severities.
        int saveBlocks = 0, spawnBlocks = 0, warns = 0;
        for (ValidationIssue issue : cachedIssues) {
            switch (issue.severity()) {
                case SAVE_BLOCK -> saveBlocks++;
                case SPAWN_BLOCK -> spawnBlocks++;
                case WARN -> warns++;
            }
        }

        // Build text lines — name, parts/modules counts, mass, CoG, issue counts.
        String name = (bp.meta() != null && bp.meta().name() != null && !bp.meta().name().isEmpty())
                ? bp.meta().name() : "(unsaved)";
        Vector3f cog = cachedStats.centerOfGravity();
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(name, COLOR_TITLE));
        lines.add(new Line("parts " + cachedStats.partCount() + " / modules " + cachedStats.moduleCount(), COLOR_TEXT));
        // Kilograms are shown as tonnes with two decimals: 12,345 kg is "12.35 t".
        lines.add(new Line(String.format("mass %.2f t", cachedStats.totalMassKg() / 1000.0), COLOR_TEXT));
        // %+ always prints the sign, as in "x +0.40  z -1.25". The Y component is not shown.
        lines.add(new Line(String.format("CoG x %+.2f  z %+.2f", cog.x, cog.z), COLOR_TEXT));
        // When any issue exists, all three counts are listed, and zero counts are drawn in the
        // plain text color.
        if (saveBlocks + spawnBlocks + warns == 0) {
            lines.add(new Line("validation OK", COLOR_OK));
        } else {
            lines.add(new Line("SAVE_BLOCK " + saveBlocks, saveBlocks > 0 ? COLOR_SAVE_BLOCK : COLOR_TEXT));
            lines.add(new Line("SPAWN_BLOCK " + spawnBlocks, spawnBlocks > 0 ? COLOR_SPAWN_BLOCK : COLOR_TEXT));
            lines.add(new Line("WARN " + warns, warns > 0 ? COLOR_WARN : COLOR_TEXT));
            // Show the first 3 issue messages so the user can immediately act.
            int shown = 0;
            for (ValidationIssue issue : cachedIssues) {
                // At most three messages are shown, taken in the order the validator returned
                // them.
                if (shown >= 3) break;
                lines.add(new Line("- " + trim(issue.code() + " " + issue.message(), 40), colorFor(issue.severity())));
                shown++;
            }
        }

        var tr = client.field_1772;
        // Ten pixels per line plus 8 px padding. The OK case has 5 lines and is 58 px; with
        // issues, 4 + 3 + 3 lines give 108 px.
        int panelHeight = lines.size() * LINE_HEIGHT + 8;
        int x = context.method_51421() - PANEL_WIDTH - MARGIN;
        int y = MARGIN;

        // Edit-mode panel uses the shared tactical frame with an amber accent.
        TacticalHudStyle.drawPanel(context, x, y, PANEL_WIDTH, panelHeight, COLOR_TITLE);

        int textY = y + 4;
        for (Line line : lines) {
            context.method_51433(tr, line.text, x + 4, textY, line.color, true);
            textY += LINE_HEIGHT;
        }

        // X-ray legend — compact key explaining the overlay colours, shown
        // only while X-ray is on. Positioned directly below the stats panel,
        // right-aligned with it.
        if (EditClientState.isXrayEnabled()) {
            int legendY = y + panelHeight + 4;
            int lineH = LINE_HEIGHT;
            String title = net.minecraft.class_2561.method_43471("hud.wtmc.xray.title").getString();
            String hpLine = net.minecraft.class_2561.method_43471("hud.wtmc.xray.armor_legend").getString();
            String moduleLine = net.minecraft.class_2561.method_43471("hud.wtmc.xray.module_legend").getString();
            // Width follows the longer legend line.
            int width = Math.max(tr.method_1727(hpLine), tr.method_1727(moduleLine)) + 8;
            // Three lines at 10 px plus 8 px padding is 38 px.
            int height = lineH * 2 + lineH + 8; // title + two content lines
            int legendW = width;
            // Right-aligned with the stats panel; a legend wider than 170 px extends further left.
            int legendX = x + PANEL_WIDTH - legendW;

            TacticalHudStyle.drawPanel(context, legendX, legendY, legendW, height, 0xFF66D6DF);

            int legendTextY = legendY + 4;
            context.method_51433(tr, title, legendX + 4, legendTextY, COLOR_TITLE, true);
            legendTextY += lineH;
            context.method_51433(tr, hpLine, legendX + 4, legendTextY, COLOR_TEXT, true);
            legendTextY += lineH;
            context.method_51433(tr, moduleLine, legendX + 4, legendTextY, COLOR_TEXT, true);
        }
    }

    private static int colorFor(ValidationIssue.Severity severity) {
        return switch (severity) {
            case SAVE_BLOCK -> COLOR_SAVE_BLOCK;
            case SPAWN_BLOCK -> COLOR_SPAWN_BLOCK;
            case WARN -> COLOR_WARN;
        };
    }

    private static String trim(String s, int maxChars) {
        // Keeps maxChars - 1 characters plus the ellipsis, so the result is exactly maxChars long:
        // 45 chars become 39 + "…" = 40. maxChars must be at least 1.
        return s.length() <= maxChars ? s : s.substring(0, maxChars - 1) + "…";
    }

    /**
     * Returns the nearest currently-editing {@link VehicleEntity} within a
     * 64-block box around the player, or null if none. Picking nearest lets the
     * HUD follow the player when they have multiple editing vehicles around.
     */
    private static VehicleEntity nearestEditingVehicle(class_310 client) {
        net.minecraft.class_238 box = net.minecraft.class_238.method_30048(
                client.field_1724.method_73189(), 64.0, 64.0, 64.0);
        List<VehicleEntity> editing = client.field_1687.method_18023(
                class_5575.method_31795(VehicleEntity.class),
                box,
                VehicleEntity::isEditing);
        if (editing.isEmpty()) return null;
        VehicleEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (VehicleEntity v : editing) {
            // This compares squared distances. On a tie the vehicle found first stays.
            double d = v.method_5858(client.field_1724);
            if (d < bestSq) {
                bestSq = d;
                nearest = v;
            }
        }
        return nearest;
    }

    @Environment(EnvType.CLIENT)
    private record Line(String text, int color) {}
}
