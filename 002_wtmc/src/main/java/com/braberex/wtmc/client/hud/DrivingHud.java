package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.input.VehicleAimHandler;
import com.braberex.wtmc.combat.ModuleDamageLogic;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.combat.PenetrationCalc;
import com.braberex.wtmc.combat.VehicleDiagramLayout;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleHitboxes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;

/**
 * Driving HUD rendered centered above the hotbar via Fabric's
 * {@link HudElementRegistry}: speed, weapon group, shell list and ammo,
 * MG / smoke counts, range, module damage summary, a blinking "FIRE!"
 * warning while the vehicle is burning, plus reload and HP bars. A module
 * diagram is drawn in the bottom-left corner and a hit marker at the
 * screen center.
 */
@Environment(EnvType.CLIENT)
public final class DrivingHud {

    private static final int PANEL_WIDTH = 160;
    private static final int MARGIN = 4;
    private static final int LINE_HEIGHT = 10;
    private static final int BAR_HEIGHT = 6;

    private static final int BG_COLOR = 0xB0101018;
    private static final int BORDER_COLOR = 0xFF60686F;
    private static final int COLOR_TITLE = 0xFFE08A2E;
    private static final int COLOR_TEXT = 0xFFE0E0E0;
    private static final int COLOR_SELECTED = 0xFFE0A82E;
    private static final int COLOR_BAR_FULL = 0xFF80FF80;
    private static final int COLOR_BAR_EMPTY = 0xFF404040;
    private static final int COLOR_NO_AMMO = 0xFFFF5050;
    private static final int COLOR_HP_FULL = 0xFFE04040;

    // Landed-hit marker.
    private static final int COLOR_HIT_MARKER_PEN = 0xFFFF3030;
    private static final int COLOR_HIT_MARKER_NON_PEN = 0xFFFFFFFF;
    private static final int COLOR_HIT_MARKER_RICOCHET = 0xFFFFE030;
    private static final int HIT_MARKER_SIZE = 6;
    private static final int HIT_MARKER_THICKNESS = 2;
    private static final float DAMAGE_TEXT_SCALE = 1.5f;
    private static final int DAMAGE_TEXT_GAP = 6;
    /** Outcome label drawn small so it doesn't compete visually with the damage text. */
    private static final float OUTCOME_TEXT_SCALE = 1.0f;
    /** Vertical gap between the crosshair and the small outcome label. */
    private static final int OUTCOME_TEXT_GAP = 3;

    /** Blocks per tick → km/h. 72 = 20 ticks/s * 3600 s/h / 1000. */
    private static final float SPEED_BLOCKS_PER_TICK_TO_KMH = 72.0f;

    // Vehicle diagram. Bottom-left panel showing every module as a
    // tinted dot.
    private static final int DIAGRAM_PANEL_SIZE = 90;
    private static final int DIAGRAM_PADDING = 8;
    /** Margin between screen edge and panel. */
    private static final int DIAGRAM_MARGIN = 4;

    private static final int COLOR_DIAGRAM_OUTLINE = 0xFFA0A8AF;
    private static final int COLOR_MODULE_OK = 0xFF60D060;
    private static final int COLOR_MODULE_DAMAGED = 0xFFE08A2E;
    private static final int COLOR_MODULE_KO_DESTROYED = 0xFFE04040;
    /** Bright orange used for the flickering panel border while on fire. */
    private static final int COLOR_FIRE_BLINK = 0xFFFF6020;
    private static final int MODULE_MARK_HALF = 3;   // 6×6 px

    private DrivingHud() {}

    public static void register() {
        // addLast draws this element after those already registered, so it ends up on top of them.
        HudElementRegistry.addLast(class_2960.method_60655("wtmc", "driving_hud"), DrivingHud::render);
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // The world and player are null before joining a world, and the code below dereferences
        // both.
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;

        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();

        // Hit marker renders whether or not the player is mounted.
        if (HitMarkerClientState.isActive() || HitMarkerClientState.isModuleTextActive()) {
            drawHitMarker(context, client, hudConfig);
        }

        VehicleEntity vehicle = mountedVehicleOf(client.field_1724);
        if (vehicle == null) return;
        // Suppress the panel while the vehicle is being edited.
        if (vehicle.isEditing()) return;

        // Air-class vehicles get the diagram only; the rest of the panel is
        // for ground vehicles.
        if (hudConfig.show_vehicle_diagram) {
            // Drawn before the air-class return, so air vehicles get the diagram and nothing else.
            drawVehicleDiagram(context, client, vehicle);
        }
        if (vehicle.isAirClass()) return;

        List<Line> lines = new ArrayList<>();

        if (hudConfig.show_speed) {
            float blocksPerTick = vehicle.getSpeed();
            // For example, 0.5 blocks/tick becomes 36 km/h.
            float kmh = blocksPerTick * SPEED_BLOCKS_PER_TICK_TO_KMH;
            lines.add(new Line(String.format("%.0f km/h", kmh), COLOR_TITLE));
        }

        // Weapon switcher row: highlight the active group among all weapon
        // families fitted on the vehicle. Hidden when only one family is
        // installed (nothing to switch to).
        List<String> weaponTypes = vehicle.getWeaponTypeNames();
        // Zero or one weapon family hides this row. A selected index outside the list just leaves
        // every name unbracketed.
        if (weaponTypes.size() > 1) {
            int selectedGroup = vehicle.getSelectedWeaponGroup();
            StringBuilder groupLine = new StringBuilder("WPN ");
            for (int i = 0; i < weaponTypes.size(); i++) {
                if (i > 0) groupLine.append(' ');
                if (i == selectedGroup) {
                    groupLine.append('[').append(weaponTypes.get(i)).append(']');
                } else {
                    groupLine.append(weaponTypes.get(i));
                }
            }
            lines.add(new Line(groupLine.toString(), COLOR_SELECTED));
        }

        List<String> shellNames = vehicle.getWeaponShellNames();
        // Stays 1.0 when there are no shells, so a gunless vehicle shows a full reload bar.
        double reloadProgress = 1.0;
        if (shellNames.isEmpty()) {
            // 搭載ショル無し（主砲なし車両）: 砲弾種リスト無し＋赤文字。
            lines.add(new Line("NO GUN / NO AMMO", COLOR_NO_AMMO));
        } else {
            String selectedShell = vehicle.getWeaponShell();
            int selectedRemaining = vehicle.getWeaponAmmo();
            int totalRemaining = vehicle.getWeaponAmmoTotal();
            reloadProgress = vehicle.getWeaponReload();

            // Shell type list row: "1:76K  2:3BM20"; red when no shell is
            // selected.
            StringBuilder listLine = new StringBuilder();
            for (int i = 0; i < shellNames.size(); i++) {
                if (i > 0) listLine.append("  ");
                // Labels are 1-based even though the list is 0-based: index 0 shows as "1:".
                listLine.append(i + 1).append(':').append(shellNames.get(i));
            }
            // Both null and "" count as no selection.
            boolean anySelected = selectedShell != null && !selectedShell.isEmpty();
            lines.add(new Line(listLine.toString(), anySelected ? COLOR_TEXT : COLOR_NO_AMMO));

            // Active slot detail: shows the selected shell + remaining/total.
            if (anySelected) {
                lines.add(new Line(selectedShell + "  " + selectedRemaining + " / " + totalRemaining, COLOR_SELECTED));
            } else {
                lines.add(new Line("NO AMMO", COLOR_NO_AMMO));
            }
        }

        // MG ammo (red when empty). Negative = no MG mounted.
        int mgAmmo = vehicle.getMgAmmo();
        // Zero still shows the row, in red. Only negative values hide it.
        if (mgAmmo >= 0) {
            lines.add(new Line("MG  " + mgAmmo, mgAmmo > 0 ? COLOR_TEXT : COLOR_NO_AMMO));
        }

        // 測距儀: 負値 (計測なし) は非表示.
        double dist = VehicleAimHandler.lastMeasuredDistanceM();
        if (dist >= 0) {
            // Math.round(double) returns a long, which %,d accepts. Grouping follows the default
            // locale, so 1234.6 prints as "1,235" in English.
            lines.add(new Line(String.format("DIST %,d m", Math.round(dist)), COLOR_TEXT));
        }

        // Smoke charges (red when empty); negative hides the row.
        int smoke = vehicle.getSmokeLeft();
        if (smoke >= 0) {
            lines.add(new Line("Smoke [G] " + smoke, smoke > 0 ? COLOR_TEXT : COLOR_NO_AMMO));
        }

        // Module damage summary (crew KO / destroyed modules).
        Map<String, ModuleDamageLogic.ModuleState> moduleStates = vehicle.moduleStates();
        if (hudConfig.show_own_damage_list && !moduleStates.isEmpty()) {
            String summary = damageSummaryLine(vehicle);
            // damageSummaryLine returns "" when only non-crew DAMAGED modules exist, so the guard
            // above is not enough on its own.
            if (!summary.isEmpty()) {
                lines.add(new Line(summary, COLOR_NO_AMMO));
            }
        }

        // Fire warning. Blinks between bright orange and dark red on a
        // 10-tick cycle.
        if (vehicle.method_5809()) {
            // Five ticks bright, then five dark. The same modulo test is used for the diagram
            // border and the hint text, so all three must change together to stay in phase.
            boolean brightPhase = (client.field_1687.method_75260() % 10) < 5;
            lines.add(new Line("FIRE!", brightPhase ? 0xFFFF4020 : 0xFF802010));
        }

        float maxHp = vehicle.getMaxHp();
        float hp = vehicle.getHp();
        // A maxHp of zero or less gives an empty bar instead of dividing by zero. An HP above max
        // or below zero is clamped to 0..1.
        double hpFraction = maxHp > 0 ? Math.max(0, Math.min(1, hp / maxHp)) : 0;

        class_327 textRenderer = client.field_1772;
        // The HP bar is always drawn, so it always counts as one bar.
        int barCount = (hudConfig.show_reload_bar ? 1 : 0) + 1;
        // Each bar takes BAR_HEIGHT + MARGIN = 10 px, plus one MARGIN above the text and one below
        // the last bar. For example, 5 lines with the reload bar on (barCount 2) gives 50 + 12 +
        // 16 = 78 px.
        int panelHeight = lines.size() * LINE_HEIGHT + BAR_HEIGHT * barCount + MARGIN * (barCount + 2);
        // Centered horizontally, 24 px above the screen bottom.
        int x = (context.method_51421() - PANEL_WIDTH) / 2;
        int y = context.method_51443() - panelHeight - MARGIN * 6;

        context.method_25294(x, y, x + PANEL_WIDTH, y + panelHeight, BG_COLOR);
        context.method_73198(x, y, PANEL_WIDTH, panelHeight, BORDER_COLOR);

        int textY = y + MARGIN;
        for (Line line : lines) {
            context.method_51433(textRenderer, line.text, x + MARGIN, textY, line.color, true);
            textY += LINE_HEIGHT;
        }

        // Bars (reload progress + HP).
        int barX = x + MARGIN;
        int barY = textY;
        int barWidth = PANEL_WIDTH - 2 * MARGIN;

        if (hudConfig.show_reload_bar) {
            context.method_25294(barX, barY, barX + barWidth, barY + BAR_HEIGHT, COLOR_BAR_EMPTY);
            // Clamped so a reload value outside 0..1 cannot draw past the bar border.
            int filledWidth = (int) Math.round(barWidth * Math.max(0, Math.min(1, reloadProgress)));
            if (filledWidth > 0) {
                context.method_25294(barX, barY, barX + filledWidth, barY + BAR_HEIGHT, COLOR_BAR_FULL);
            }
            context.method_73198(barX, barY, barWidth, BAR_HEIGHT, BORDER_COLOR);
            // Advances by LINE_HEIGHT, which equals BAR_HEIGHT + MARGIN. If either constant
            // changes, the panelHeight formula must change with it or the HP bar will leave the
            // panel.
            barY += LINE_HEIGHT;
        }

        // HP bar below reload bar.
        int hpBarY = barY;
        context.method_25294(barX, hpBarY, barX + barWidth, hpBarY + BAR_HEIGHT, COLOR_BAR_EMPTY);
        int hpFilledWidth = (int) Math.round(barWidth * hpFraction);
        if (hpFilledWidth > 0) {
            context.method_25294(barX, hpBarY, barX + hpFilledWidth, hpBarY + BAR_HEIGHT, COLOR_HP_FULL);
        }
        context.method_73198(barX, hpBarY, barWidth, BAR_HEIGHT, BORDER_COLOR);
    }

    /**
     * Paints the X-shaped hit marker at screen center, the outcome label
     * just beneath it, and (optionally) the damage breakdown text below
     * the label. Split so the user can hide either half independently via
     * {@link ClientHudConfig#show_hit_marker} / {@link ClientHudConfig#show_damage_text}.
     */
    private static void drawHitMarker(class_332 context, class_310 client, ClientHudConfig hudConfig) {
        int cx = context.method_51421() / 2;
        int cy = context.method_51443() / 2;
        int color = hitMarkerColor(HitMarkerClientState.lastOutcome());
        // Used when the marker is hidden, so the damage text sits at cy + 12 instead of below the
        // label.
        int belowMarkerY = cy + HIT_MARKER_SIZE + DAMAGE_TEXT_GAP;

        if (hudConfig.show_hit_marker && HitMarkerClientState.isActive()) {
            int half = HIT_MARKER_SIZE;
            int thick = HIT_MARKER_THICKNESS;
            // Draws one diagonal as 13 small squares for i = -6..6. thick / 2 truncates, so an odd
            // thickness such as 3 still gives 2 px squares.
            for (int i = -half; i <= half; i++) {
                context.method_25294(cx + i - thick / 2, cy + i - thick / 2,
                             cx + i + thick / 2, cy + i + thick / 2, color);
            }
            // Same squares with the y offset negated, which draws the other diagonal of the X.
            for (int i = -half; i <= half; i++) {
                context.method_25294(cx + i - thick / 2, cy - i - thick / 2,
                             cx + i + thick / 2, cy - i + thick / 2, color);
            }

            String outcomeLabel = outcomeText(HitMarkerClientState.lastOutcome());
            drawCenteredScaledColoredText(context, client, outcomeLabel, cx,
                    cy + HIT_MARKER_SIZE + OUTCOME_TEXT_GAP, OUTCOME_TEXT_SCALE, color);
            // Moves the damage text under the outcome label. With a 9 px line height this is cy +
            // 6 + 3 + 9 + 6 = cy + 24.
            belowMarkerY = cy + HIT_MARKER_SIZE + OUTCOME_TEXT_GAP
                    + (int) (client.field_1772.field_2000 * OUTCOME_TEXT_SCALE)
                    + HIT_MARKER_SIZE;
        }

        if (hudConfig.show_damage_text && HitMarkerClientState.isModuleTextActive()) {
            // An empty label list joins to "" and draws nothing.
            String label = String.join(", ", HitMarkerClientState.lastDamageLabels());
            if (!label.isEmpty()) {
                drawCenteredScaledText(context, client, label, cx, belowMarkerY);
            }
        }
    }

    private static String outcomeText(PenetrationCalc.Outcome outcome) {
        // This switch expression has no default, so adding a new Outcome constant will fail to
        // compile until it is mapped here and in hitMarkerColor.
        String key = switch (outcome) {
            case PEN -> "hud.wtmc.hit.pen";
            case NON_PEN -> "hud.wtmc.hit.non_pen";
            case RICOCHET -> "hud.wtmc.hit.ricochet";
        };
        // The label is resolved through the language file every frame, so it follows the current
        // client language.
        return class_2561.method_43471(key).getString();
    }

    private static void drawVehicleDiagram(class_332 context, class_310 client, VehicleEntity vehicle) {
        Blueprint bp = vehicle.getBlueprint();
        List<VehicleHitboxes.PartObb> obbs = VehicleHitboxes.build(bp, WTMCMod.partRegistry(), 0, 0);
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (VehicleHitboxes.PartObb obb : obbs) {
            // Use the largest half-extent as a conservative envelope around each OBB.
            float reach = Math.max(obb.halfExtent().x, Math.max(obb.halfExtent().y, obb.halfExtent().z));
            minX = Math.min(minX, obb.center().x - reach);
            maxX = Math.max(maxX, obb.center().x + reach);
            minZ = Math.min(minZ, obb.center().z - reach);
            maxZ = Math.max(maxZ, obb.center().z + reach);
        }
        // Also catches an empty part list, where the bounds stay at +/- infinity, and a zero-size
        // envelope where min equals max. Both would leave nothing for fit to scale.
        if (!(minX < maxX && minZ < maxZ)) {
            // No drawable parts (empty blueprint) — show a 2×2 m square
            // placeholder so the panel still renders.
            minX = -1; maxX = 1; minZ = -1; maxZ = 1;
        }

        int panelX = DIAGRAM_MARGIN;
        // Uses the same 24 px bottom offset as the driving panel. The hint text then lands at
        // height - 20, and the repair bar spans height - 10 to height - 4.
        int panelY = context.method_51443() - DIAGRAM_PANEL_SIZE - DIAGRAM_MARGIN * 6;
        // Flicker the border while on fire so the panel blinks in phase with
        // the HUD FIRE! text.
        boolean onFire = vehicle.method_5809();
        int bgColor = BG_COLOR;
        context.method_25294(panelX, panelY, panelX + DIAGRAM_PANEL_SIZE, panelY + DIAGRAM_PANEL_SIZE, bgColor);
        int borderColor = BORDER_COLOR;
        if (onFire) {
            boolean brightPhase = (client.field_1687.method_75260() % 10) < 5;
            borderColor = brightPhase ? COLOR_FIRE_BLINK : BORDER_COLOR;
        }
        context.method_73198(panelX, panelY, DIAGRAM_PANEL_SIZE, DIAGRAM_PANEL_SIZE, borderColor);

        VehicleDiagramLayout.Projection proj = VehicleDiagramLayout.fit(
                minX, maxX, minZ, maxZ,
                panelX, panelY, DIAGRAM_PANEL_SIZE, DIAGRAM_PANEL_SIZE, DIAGRAM_PADDING);

        int[] outlineMin = proj.project(minX, maxZ);   // top-LEFT: (minX, +Z)
        int[] outlineMax = proj.project(maxX, minZ);   // bottom-RIGHT
        int outlineW = outlineMax[0] - outlineMin[0];
        int outlineH = outlineMax[1] - outlineMin[1];
        context.method_73198(outlineMin[0], outlineMin[1], outlineW, outlineH, COLOR_DIAGRAM_OUTLINE);

        Map<String, ModuleDamageLogic.ModuleState> moduleStates = vehicle.moduleStates();
        // A module with no entry in moduleStates is drawn as OK.
        for (ModuleMap.Module m : vehicle.getModuleMap()) {
            ModuleDamageLogic.ModuleState state = moduleStates
                    .getOrDefault(m.key(), ModuleDamageLogic.ModuleState.OK);
            int color = switch (state) {
                case OK -> COLOR_MODULE_OK;
                case DAMAGED -> COLOR_MODULE_DAMAGED;
                case DESTROYED -> COLOR_MODULE_KO_DESTROYED;
            };
            // Damaged crew is promoted to the DESTROYED colour so it reads
            // as critical.
            if (m.kind() == ModuleMap.ModuleKind.CREW
                    && state == ModuleDamageLogic.ModuleState.DAMAGED) {
                color = COLOR_MODULE_KO_DESTROYED;
            }
            int[] pos = proj.project(m.localPos().x, m.localPos().z);
            // Crew are plain filled squares. Other modules get an outline on top, which is the
            // only shape difference between the two.
            if (m.kind() == ModuleMap.ModuleKind.CREW) {
                context.method_25294(pos[0] - MODULE_MARK_HALF, pos[1] - MODULE_MARK_HALF,
                        pos[0] + MODULE_MARK_HALF, pos[1] + MODULE_MARK_HALF, color);
            } else {
                context.method_25294(pos[0] - MODULE_MARK_HALF, pos[1] - MODULE_MARK_HALF,
                        pos[0] + MODULE_MARK_HALF, pos[1] + MODULE_MARK_HALF, color);
                context.method_73198(pos[0] - MODULE_MARK_HALF, pos[1] - MODULE_MARK_HALF,
                        MODULE_MARK_HALF * 2, MODULE_MARK_HALF * 2, COLOR_DIAGRAM_OUTLINE);
            }
        }

        drawDiagramHint(context, client, vehicle, panelX, panelY);
    }

    /**
     * Draws repair/fire status below the diagram panel.
     * Priority:
     * <ol>
     *   <li><b>Fire</b>: while the vehicle is on fire, a flickering hint
     *       that depends on whether a usable fire extinguisher is
     *       available.</li>
     *   <li><b>Repair in progress</b>: a label plus a progress bar.</li>
     *   <li><b>Repair hint</b>: shown when the vehicle can be repaired.</li>
     *   <li>Otherwise nothing.</li>
     * </ol>
     */
    private static void drawDiagramHint(class_332 context, class_310 client,
                                        VehicleEntity vehicle, int panelX, int panelY) {
        class_327 textRenderer = client.field_1772;
        int hintY = panelY + DIAGRAM_PANEL_SIZE + DIAGRAM_MARGIN;

        // Fire takes priority and returns early, so repair text and the repair bar are hidden
        // while burning.
        if (vehicle.method_5809()) {
            // Same flicker timing as the panel border so text and border
            // pulse in phase.
            boolean brightPhase = (client.field_1687.method_75260() % 10) < 5;
            int color = brightPhase ? 0xFFFF4020 : 0xFF802010;
            String key = vehicle.hasUsableFireExtinguisher()
                    ? "hud.wtmc.fire.hint_extinguish"
                    : "hud.wtmc.fire.hint_bare";
            String text = class_2561.method_43471(key).getString();
            context.method_51433(textRenderer, text, panelX, hintY, color, true);
            return;
        }

        float repairProgress = vehicle.getRepairProgress();
        // An ongoing repair is shown in place of the canRepair hint. The two never appear
        // together.
        if (repairProgress > 0f) {
            String text = class_2561.method_43471("hud.wtmc.repair.in_progress").getString();
            context.method_51433(textRenderer, text, panelX, hintY, COLOR_SELECTED, true);
            // Filled progress bar under the label, mirroring the style of the
            // reload / HP bars on the driving HUD.
            int barY = hintY + LINE_HEIGHT;
            int barWidth = DIAGRAM_PANEL_SIZE;
            context.method_25294(panelX, barY, panelX + barWidth, barY + BAR_HEIGHT, COLOR_BAR_EMPTY);
            // Progress is clamped to 0..1, so values outside that range still draw a bar within
            // the panel width.
            int filled = (int) Math.round(barWidth * Math.max(0, Math.min(1, repairProgress)));
            if (filled > 0) {
                context.method_25294(panelX, barY, panelX + filled, barY + BAR_HEIGHT, COLOR_BAR_FULL);
            }
            context.method_73198(panelX, barY, barWidth, BAR_HEIGHT, BORDER_COLOR);
        } else if (vehicle.canRepair()) {
            String text = class_2561.method_43471("hud.wtmc.repair.hint").getString();
            context.method_51433(textRenderer, text, panelX, hintY, COLOR_TEXT, true);
        }
    }

    /**
     * One-line textual summary of modules not in OK state, placed in the
     * driving-HUD info block. Surfaces the headline damage events (crew
     * down, module destroyed) and leaves non-crew DAMAGED modules out.
     */
    private static String damageSummaryLine(VehicleEntity vehicle) {
        Map<String, ModuleDamageLogic.ModuleState> moduleStates = vehicle.moduleStates();
        int crewDown = 0;
        int destroyed = 0;
        for (ModuleMap.Module m : vehicle.getModuleMap()) {
            ModuleDamageLogic.ModuleState state = moduleStates.get(m.key());
            // A missing state is treated like OK. Crew count as down whether DAMAGED or DESTROYED,
            // while other modules count only when DESTROYED.
            if (state == null || state == ModuleDamageLogic.ModuleState.OK) continue;
            if (m.kind() == ModuleMap.ModuleKind.CREW) {
                crewDown++;
            } else if (state == ModuleDamageLogic.ModuleState.DESTROYED) {
                destroyed++;
            }
        }
        // An empty string tells the caller to add no row.
        if (crewDown == 0 && destroyed == 0) return "";
        StringBuilder sb = new StringBuilder();
        if (crewDown > 0) sb.append(crewDown).append(" crew KO");
        if (destroyed > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(destroyed).append(" destroyed");
        }
        return sb.toString();
    }

    /**
     * Draws {@code text} horizontally centered at {@code cx} with its top at
     * {@code topY}, scaled by {@link #DAMAGE_TEXT_SCALE}, in
     * {@link #COLOR_SELECTED}.
     */
    private static void drawCenteredScaledText(class_332 context, class_310 client,
                                               String text, int cx, int topY) {
        drawCenteredScaledColoredText(context, client, text, cx, topY,
                DAMAGE_TEXT_SCALE, COLOR_SELECTED);
    }

    private static void drawCenteredScaledColoredText(class_332 context, class_310 client,
                                                      String text, int cx, int topY,
                                                      float scale, int color) {
        class_327 textRenderer = client.field_1772;
        int width = textRenderer.method_1727(text);
        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        // Translating before scaling keeps cx and topY in screen pixels. Only the text itself is
        // scaled around that point.
        matrices.translate((float) cx, (float) topY);
        matrices.scale(scale, scale);
        // Width is measured unscaled and offset inside the scaled space, so -width/2 still centers
        // the text after scaling.
        context.method_51433(textRenderer, text, -width / 2, 0, color, true);
        // The pop must match the push, or the scale leaks into every later HUD draw.
        matrices.popMatrix();
    }

    private static int hitMarkerColor(PenetrationCalc.Outcome outcome) {
        return switch (outcome) {
            case PEN -> COLOR_HIT_MARKER_PEN;
            case NON_PEN -> COLOR_HIT_MARKER_NON_PEN;
            case RICOCHET -> COLOR_HIT_MARKER_RICOCHET;
        };
    }

    private static VehicleEntity mountedVehicleOf(class_1657 player) {
        if (player.method_5854() instanceof SeatEntity seat) {
            // Only seats are recognised. Riding any other entity yields null and hides the driving
            // panel.
            return seat.getParentVehicle();
        }
        return null;
    }

    @Environment(EnvType.CLIENT)
    private record Line(String text, int color) {}
}
