package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.input.VehicleAimHandler;
import com.braberex.wtmc.client.render.VehicleSightState;
import com.braberex.wtmc.combat.ModuleDamageLogic;
import com.braberex.wtmc.combat.ModuleMap;
import com.braberex.wtmc.combat.PenetrationCalc;
import com.braberex.wtmc.combat.VehicleDiagramLayout;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleHitboxes;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;

/**
 * Tactical combat HUD drawn while the player drives a vehicle.
 *
 * <p>Parts:
 *   <ul>
 *     <li><b>Status panel</b> (right side) — hull HP bar and, when
 *         enabled, the reload bar.</li>
 *     <li><b>Damage diagram</b> (bottom-left) — vehicle outline seen
 *         from above (bird-eye view) with one square per component
 *         module, colored by {@link ModuleDamageLogic.ModuleState}. Modules
 *         are placed at {@link ModuleMap.Module#localPos()} and projected
 *         from the X/Z plane to 2D screen coords (bird-eye: +X right,
 *         +Z top of screen).</li>
 *     <li><b>Measured distance</b> below the crosshair and the weapon
 *         slot bar for ground vehicles.</li>
 *   </ul>
 *
 * <p>The hit marker is drawn whenever it is active; the panels render only
 * when the player sits in a {@link VehicleEntity} that is not being edited
 * and is not aiming through the sight.
 */
@Environment(EnvType.CLIENT)
public final class DrivingHud {

    private static final int PANEL_WIDTH = 184;
    private static final int MARGIN = 4;
    private static final int LINE_HEIGHT = 10;
    private static final int BAR_HEIGHT = 6;

    // Values are packed ARGB ints (high byte = alpha).
    private static final int BG_COLOR = 0xB0101018;          // translucent near-black
    private static final int BORDER_COLOR = 0xFF60686F;      // grey frame
    private static final int COLOR_TITLE = 0xFFE08A2E;       // orange
    private static final int COLOR_TEXT = 0xFFE0E0E0;       // light grey
    private static final int COLOR_SELECTED = 0xFFE0A82E;    // amber
    private static final int COLOR_BAR_FULL = 0xFF80FF80;    // light green
    private static final int COLOR_BAR_EMPTY = 0xFF404040;   // dark grey
    private static final int COLOR_NO_AMMO = 0xFFFF5050;     // red
    private static final int COLOR_HP_FULL = 0xFFE04040;     // red
    // Hit-marker color by outcome.
    private static final int COLOR_HIT_MARKER_PEN = 0xFFFF3030;       // red
    private static final int COLOR_HIT_MARKER_NON_PEN = 0xFFFFFFFF;    // white
    private static final int COLOR_HIT_MARKER_RICOCHET = 0xFFFFE030;   // yellow
    private static final int HIT_MARKER_SIZE = 6;
    private static final int HIT_MARKER_THICKNESS = 2;

    // Damage labels centered under the hit marker.
    private static final float DAMAGE_TEXT_SCALE = 1.5f;
    private static final int DAMAGE_TEXT_GAP = 6;

    // Penetration outcome word rendered directly under the hit-marker glyph,
    // in the outcome color.
    private static final float OUTCOME_TEXT_SCALE = 1.0f;
    private static final int OUTCOME_TEXT_GAP = 3;

    // 1 block/tick = 20 m/s = 72 km/h.
    private static final float SPEED_BLOCKS_PER_TICK_TO_KMH = 72.0f;

    // ----- Schematic damage diagram panel (bottom-left HUD) -----
    private static final int DIAGRAM_PANEL_SIZE = 90;     // square outer size
    private static final int DIAGRAM_PADDING = 8;
    private static final int DIAGRAM_MARGIN = 4;
    private static final int COLOR_DIAGRAM_OUTLINE = 0xFFA0A8AF;
    // Module state marker colors.
    private static final int COLOR_MODULE_OK = 0xFF60D060;          // healthy = green
    private static final int COLOR_MODULE_DAMAGED = 0xFFE08A2E;     // orange = needs repair
    private static final int COLOR_MODULE_KO_DESTROYED = 0xFFE04040;// red = gone
    private static final int COLOR_FIRE_BLINK = 0xFFFF6020;
    // Rectangle marker half-size (px). Each module renders as a small filled
    // square at its projected position so the layout reads at a glance.
    private static final int MODULE_MARK_HALF = 3;

    private DrivingHud() {}

    public static void register() {
        // addLast puts this element after those already registered, so it draws over them.
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "driving_hud"),
                DrivingHud::render);
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return; // hide when F1 is pressed

        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();

        // Hit-marker cross-hair draws independently of the player's seat.
        if (HitMarkerClientState.isActive() || HitMarkerClientState.isModuleTextActive()) {
            // Drawn before the seat check so hits still show while dismounted, while editing or
            // while aiming through the sight.
            drawHitMarker(context, client, hudConfig);
        }

        VehicleEntity vehicle = mountedVehicleOf(client.field_1724);
        // Vehicles in edit mode show none of the driving panels.
        if (vehicle == null || vehicle.isEditing()) return;

        // While sighted the sight overlay takes the whole scene; the hit-marker
        // above shows through, the panels don't.
        if (VehicleSightState.isAimingFor(vehicle)) return;

        // Damage diagram sits at bottom-left, the status panel on the right
        // and the distance readout below the crosshair.
        if (hudConfig.show_vehicle_diagram) drawVehicleDiagram(context, client, vehicle);
        drawRightStatusPanel(context, client, hudConfig, vehicle);
        drawMeasuredDistance(context, client);

        // Air vehicles: no weapon slot bar.
        if (vehicle.isAirClass()) return;

        // MMO-style weapon slot bar.
        WeaponSlotHud.draw(context, client, vehicle);
    }

    /** Right-side status readout — HULL always, RLD only when the reload bar
     *  is enabled in the HUD config.
     *
     *  <p>On a normal window the panel sits below the screen center; on a
     *  short window (under 260 px) it moves up near the top edge. */
    private static void drawRightStatusPanel(class_332 context, class_310 client,
                                             ClientHudConfig hudConfig, VehicleEntity v) {
        final int pw = 94;
        // Rows sit at y+6 and y+19, 13 px apart. The second row adds 13 px to the 22 px single-row
        // height, giving 35.
        final int ph = hudConfig.show_reload_bar ? 35 : 22;
        final int x = context.method_51421() - pw - 5;
        int screenH = context.method_51443();
        // On a 480 px window y = 240 + 43 = 283. Below 260 px the panel is pinned 6 px from the
        // top.
        final int y = screenH < 260 ? 6 : screenH / 2 + 43;

        TacticalHudStyle.drawPanel(context, x, y, pw, ph, 0xFF66D6DF);

        // HULL — always on. Same compact bar as RLD (and same +1px label lift)
        // so the two rows read as one consistent readout.
        float maxHp = v.getMaxHp();
        // A non-positive max HP yields 0 instead of dividing by it. The ratio is clamped to 0..1,
        // so 150 HP of 100 draws as a full bar.
        double hpRatio = maxHp > 0f ? Math.max(0.0, Math.min(1.0, v.getHp() / maxHp)) : 0;
        // Above 0.5 is green and above 0.25 is amber; exactly 0.5 is amber and exactly 0.25 is
        // red.
        int hpColor = hpRatio > 0.5 ? 0xFF75D38A
                : hpRatio > 0.25 ? 0xFFF0B342 : 0xFFFF5A4F;
        drawStatusRow(context, client, x, y + 6, "HULL", hpRatio, hpColor);

        // RLD — optional, second row.
        if (hudConfig.show_reload_bar) {
            drawStatusRow(context, client, x, y + 19, "RLD", v.getWeaponReload(), 0xFF75D38A);
        }
    }

    /** One status row on a tactical panel: lifted grey label followed by a
     *  compact segmented bar. */
    private static void drawStatusRow(class_332 context, class_310 client, int x, int y,
                                      String label, double ratio, int color) {
        // The label is drawn 1 px above the bar's top edge.
        context.method_51433(client.field_1772, label, x + 5, y - 1, 0xFF9EAAAE, true);
        // 6x6 block track.
        TacticalHudStyle.drawSegmentedBar(context, x + 34, y, 54, 6, ratio, color, 8);
    }

    /** Distance to the currently-measured aim point in meters, centered
     *  horizontally slightly below the crosshair. Skipped when no distance
     *  is measured. */
    private static void drawMeasuredDistance(class_332 context, class_310 client) {
        double dist = VehicleAimHandler.lastMeasuredDistanceM();
        // A negative value means no measurement, and nothing is drawn.
        if (dist < 0) return;
        // Whole meters with grouping separators, e.g. "DIST 1,520 m".
        String label = String.format("DIST %,d m", Math.round(dist));
        int textW = client.field_1772.method_1727(label);
        int cx = (context.method_51421() - textW) / 2;
        int cy = context.method_51443() / 2 + 26;
        context.method_51433(client.field_1772, label, cx, cy, 0xFFF0F3F2, true);
    }

    /** Small X cross-hair at screen center with the outcome word and the
     *  damage labels stacked beneath it. The config flags gate the X and the
     *  damage text independently. */
    private static void drawHitMarker(class_332 context, class_310 client, ClientHudConfig hudConfig) {
        int cx = context.method_51421() / 2;
        int cy = context.method_51443() / 2;
        // This runs even when only the module text is active. A switch on a null enum throws
        // NullPointerException, so lastOutcome() must be non-null whenever either state is active.
        int color = hitMarkerColor(HitMarkerClientState.lastOutcome());
        // Default position used when the X is not drawn: cy + 12, directly under where the marker
        // would be.
        int belowMarkerY = cy + HIT_MARKER_SIZE + DAMAGE_TEXT_GAP;

        // render() enters when either state is active, so the X needs its own isActive() check.
        // Damage text can outlive the marker.
        if (hudConfig.show_hit_marker && HitMarkerClientState.isActive()) {
            // Corner brackets around the center plus two diagonal lines
            // forming an X.
            int s = HIT_MARKER_SIZE; // half-length of each diagonal
            int t = HIT_MARKER_THICKNESS;
            // Bracket half-size is s + 5 = 11 px, leaving a 5 px gap outside the diagonals' ends.
            TacticalHudStyle.drawCornerBrackets(context, cx, cy, s + 5, 3, color);
            // Diagonal 1: top-left → bottom-right, drawn as small filled
            // squares along the line.
            for (int i = -s; i <= s; i++) {
                // With t = 2, t/2 is 1, so each step fills a 2x2 square centered on (cx+i, cy+i).
                // i runs -6..6, giving 13 squares per diagonal.
                context.method_25294(cx + i - t / 2, cy + i - t / 2, cx + i + t / 2, cy + i + t / 2, color);
            }
            // Diagonal 2: bottom-left → top-right.
            for (int i = -s; i <= s; i++) {
                // Same as the first diagonal with the y offset negated, which mirrors it
                // vertically.
                context.method_25294(cx + i - t / 2, cy - i - t / 2, cx + i + t / 2, cy - i + t / 2, color);
            }

            // Outcome word stacked directly under the cross-hair.
            String outcomeLabel = outcomeText(HitMarkerClientState.lastOutcome());
            drawCenteredScaledColoredText(context, client, outcomeLabel, cx,
                    cy + HIT_MARKER_SIZE + OUTCOME_TEXT_GAP, OUTCOME_TEXT_SCALE, color);
            // Moves the damage text below the outcome word. It adds the outcome line's scaled
            // height plus both gaps, so with a height of 9 the text starts at cy + 6 + 3 + 9 + 6 =
            // cy + 24.
            belowMarkerY = cy + HIT_MARKER_SIZE + OUTCOME_TEXT_GAP
                    + (int) (client.field_1772.field_2000 * OUTCOME_TEXT_SCALE) + DAMAGE_TEXT_GAP;
        }
        if (hudConfig.show_damage_text && HitMarkerClientState.isModuleTextActive()) {
            String damage = String.join(", ", HitMarkerClientState.lastDamageLabels());
            // An empty label list joins to "" and draws nothing.
            if (!damage.isEmpty()) {
                drawCenteredScaledText(context, client, damage, cx, belowMarkerY);
            }
        }
    }

    private static String outcomeText(PenetrationCalc.Outcome outcome) {
        // The switch covers every Outcome constant with no default, so adding a constant fails
        // compilation until it is mapped here and in hitMarkerColor.
        String key = switch (outcome) {
            case PEN -> "hud.wtmc.hit.pen";
            case NON_PEN -> "hud.wtmc.hit.non_pen";
            case RICOCHET -> "hud.wtmc.hit.ricochet";
        };
        return net.minecraft.class_2561.method_43471(key).getString();
    }

    // ----- Schematic damage diagram -----

    /** Draws a small bird-eye schematic of the vehicle in the bottom-left
     *  corner with one square per component module. Crew markers are plain
     *  filled squares, other modules get an extra outline. State
     *  (OK/DAMAGED/DESTROYED) drives the marker color. */
    private static void drawVehicleDiagram(class_332 context, class_310 client, VehicleEntity v) {
        var bp = v.getBlueprint();

        // Bound the part OBBs so the whole vehicle fits the panel.
        // Circumradius per part conservatively covers each tilted box.
        List<VehicleHitboxes.PartObb> partObbs = VehicleHitboxes.build(bp, WTMCMod.partRegistry(), 0f, 0f);
        double worldMinX = Double.POSITIVE_INFINITY, worldMaxX = Double.NEGATIVE_INFINITY;
        double worldMinZ = Double.POSITIVE_INFINITY, worldMaxZ = Double.NEGATIVE_INFINITY;
        for (VehicleHitboxes.PartObb p : partObbs) {
            float r = Math.max(p.halfExtent().x, Math.max(p.halfExtent().y, p.halfExtent().z));
            worldMinX = Math.min(worldMinX, p.center().x - r);
            worldMaxX = Math.max(worldMaxX, p.center().x + r);
            worldMinZ = Math.min(worldMinZ, p.center().z - r);
            worldMaxZ = Math.max(worldMaxZ, p.center().z + r);
        }
        // Safety net: empty / degenerate frame → unit square.
        if (!(worldMinX < worldMaxX) || !(worldMinZ < worldMaxZ)) {
            worldMinX = -1; worldMaxX = 1; worldMinZ = -1; worldMaxZ = 1;
        }

        // Anchor the panel to the screen bottom-left.
        int diagramX = DIAGRAM_MARGIN;
        // The 24 px below the panel holds the hint text at diagramY+94 and the repair bar at
        // +104..+110. On a 480 px screen the panel spans 366..456, the hint starts at 460 and the
        // bar ends at 476.
        int diagramY = context.method_51443() - DIAGRAM_PANEL_SIZE - 24; // leave bottom space for hint text

        // Border color blinks orange/red while the hull is on fire so the
        // panel itself telegraphs the danger. Toggles every 5 ticks.
        boolean onFire = v.method_5809();
        int borderColor = 0xFF66D6DF;
        if (onFire) {
            // The tick count modulo 10 gives a 10-tick cycle: bright for ticks 0..4, dark for
            // 5..9. drawDiagramHint uses the same expression, so the border and the hint blink in
            // phase.
            boolean blinkOn = (client.field_1687.method_75260() % 10L) < 5L;
            borderColor = blinkOn ? COLOR_FIRE_BLINK : 0xFFFF5A4F;
        }
        TacticalHudStyle.drawPanel(context, diagramX, diagramY,
                DIAGRAM_PANEL_SIZE, DIAGRAM_PANEL_SIZE, borderColor);
        // Header label — small, muted, sits at the top-left of the panel.
        context.method_51433(client.field_1772, "SYSTEM STATUS",
                diagramX + 5, diagramY + 4,
                onFire ? borderColor : 0xFF9EAAAE, true);

        // Tiny forward indicator at the top center of the panel — without it
        // the bird-eye projection doesn't tell you which way the schematic faces.
        int arrowX = diagramX + DIAGRAM_PANEL_SIZE / 2;
        int arrowY = diagramY + 13;
        // A 1x5 vertical stem plus a 5x1 crossbar two rows down mark the +Z (top) direction.
        context.method_25294(arrowX, arrowY, arrowX + 1, arrowY + 5, 0xFF66D6DF);
        context.method_25294(arrowX - 2, arrowY + 2, arrowX + 3, arrowY + 3, 0xFF66D6DF);

        // Project the bounds onto the content area below the header.
        // Bird-eye convention: world +X right, world +Z top-of-screen.
        int innerX = diagramX;
        // The content area starts 12 px below the panel top and is 78 px tall, clearing the
        // header. fit() applies the 8 px padding inside it.
        int innerY = diagramY + DIAGRAM_PADDING + 4; // shift down a hair to clear the header label
        int innerW = DIAGRAM_PANEL_SIZE;
        int innerH = DIAGRAM_PANEL_SIZE - DIAGRAM_PADDING - 4;

        VehicleDiagramLayout.Projection proj = VehicleDiagramLayout.fit(
                worldMinX, worldMaxX, worldMinZ, worldMaxZ,
                innerX, innerY, innerW, innerH, DIAGRAM_PADDING);

        // Drop a subtle outline of the bounds rectangle so the player sees
        // an enclosed shape rather than a bag-of-dots.
        int[] outlineMin = proj.project(worldMinX, worldMaxZ);
        int[] outlineMax = proj.project(worldMaxX, worldMinZ);
        context.method_73198(outlineMin[0], outlineMin[1],
                outlineMax[0] - outlineMin[0],
                outlineMax[1] - outlineMin[1],
                COLOR_DIAGRAM_OUTLINE);

        // Per-module markers — small filled rectangles at each projected
        // position. State colors:
        //   OK        = green
        //   DAMAGED   = orange
        //   DESTROYED = red
        // Damaged crew are shown red as well.
        Map<String, ModuleDamageLogic.ModuleState> states = v.moduleStates();
        for (ModuleMap.Module m : v.getModuleMap()) {
            // Modules missing from the state map count as OK and draw green.
            ModuleDamageLogic.ModuleState st = states.getOrDefault(m.key(), ModuleDamageLogic.ModuleState.OK);
            int color = switch (st) {
                case OK -> COLOR_MODULE_OK;
                case DAMAGED -> COLOR_MODULE_DAMAGED;
                case DESTROYED -> COLOR_MODULE_KO_DESTROYED;
            };
            // Crew that is hit (knockout) uses the destroyed color instead
            // of the regular DAMAGED one.
            if (m.kind() == ModuleMap.ModuleKind.CREW && st == ModuleDamageLogic.ModuleState.DAMAGED) {
                color = COLOR_MODULE_KO_DESTROYED;
            }
            int[] pt = proj.project(m.localPos().x, m.localPos().z);
            // Same square size for every module; non-crew modules get an outline.
            if (m.kind() == ModuleMap.ModuleKind.CREW) {
                context.method_25294(pt[0] - MODULE_MARK_HALF, pt[1] - MODULE_MARK_HALF,
                        pt[0] + MODULE_MARK_HALF, pt[1] + MODULE_MARK_HALF,
                        color);
            } else {
                // The outline is drawn after the fill so it sits on top of it.
                context.method_25294(pt[0] - MODULE_MARK_HALF, pt[1] - MODULE_MARK_HALF,
                        pt[0] + MODULE_MARK_HALF, pt[1] + MODULE_MARK_HALF,
                        color);
                // Subtle outline so adjacent markers stay distinguishable.
                context.method_73198(pt[0] - MODULE_MARK_HALF, pt[1] - MODULE_MARK_HALF,
                        MODULE_MARK_HALF * 2, MODULE_MARK_HALF * 2,
                        COLOR_DIAGRAM_OUTLINE);
            }
        }

        // Hint line under the panel — context-sensitive: fire warning
        // takes priority, then in-progress repair, then the repair hint.
        drawDiagramHint(context, client, v, diagramX, diagramY);
    }

    /** Small status line under the diagram. Picks the most actionable
     *  message based on the vehicle's current state. */
    private static void drawDiagramHint(class_332 context, class_310 client,
                                        VehicleEntity v, int diagramX, int diagramY) {
        var tr = client.field_1772;
        int hintY = diagramY + DIAGRAM_PANEL_SIZE + 4;
        String hint;
        int color;
        // Fire wins over repair, and repair in progress wins over the repair hint. Each branch
        // returns, so at most one hint is drawn.
        if (v.method_5809()) {
            // Blink the fire-warning color every 5 ticks.
            boolean blinkOn = (client.field_1687.method_75260() % 10L) < 5L;
            color = blinkOn ? 0xFFFF4020 : 0xFF802010; // bright red ↔ dark red
            hint = net.minecraft.class_2561.method_43471(
                    v.hasUsableFireExtinguisher() ? "hud.wtmc.fire.hint_extinguish" : "hud.wtmc.fire.hint_bare")
                    .getString();
            context.method_51433(tr, hint, diagramX, hintY, color, true);
            return;
        }
        float repairProgress = v.getRepairProgress();
        // Any progress above 0 counts as a repair in progress; 0 means no repair.
        if (repairProgress > 0f) {
            hint = net.minecraft.class_2561.method_43471("hud.wtmc.repair.in_progress").getString();
            context.method_51433(tr, hint, diagramX, hintY, COLOR_SELECTED, true);
            // Below the line, a progress bar for the repair.
            int barY = hintY + 10;
            int barW = DIAGRAM_PANEL_SIZE;
            TacticalHudStyle.drawSegmentedBar(context, diagramX, barY, barW, BAR_HEIGHT,
                    repairProgress, 0xFF75D38A, 8);
            return;
        }
        if (v.canRepair()) {
            hint = net.minecraft.class_2561.method_43471("hud.wtmc.repair.hint").getString();
            context.method_51433(tr, hint, diagramX, hintY, COLOR_TEXT, true);
            return;
        }
        // No hint shown when nothing actionable.
    }

    /**
     * Crew count when in any non-OK state, other modules only when DESTROYED; damaged components
     * are not counted. Returns "" when both counts are 0, otherwise text such as "2 crew KO, 1
     * destroyed".
     */
    private static String damageSummaryLine(VehicleEntity v) {
        Map<String, ModuleDamageLogic.ModuleState> states = v.moduleStates();
        int crewDown = 0;
        int compDestroyed = 0;
        for (ModuleMap.Module m : v.getModuleMap()) {
            ModuleDamageLogic.ModuleState st = states.get(m.key());
            if (st == null || st == ModuleDamageLogic.ModuleState.OK) continue;
            if (m.kind() == ModuleMap.ModuleKind.CREW) crewDown++;
            else if (st == ModuleDamageLogic.ModuleState.DESTROYED) compDestroyed++;
        }
        if (crewDown == 0 && compDestroyed == 0) return "";
        StringBuilder sb = new StringBuilder();
        if (crewDown > 0) sb.append(crewDown).append(" crew KO");
        if (compDestroyed > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(compDestroyed).append(" destroyed");
        }
        return sb.toString();
    }

    private static void drawCenteredScaledText(net.minecraft.class_332 context, class_310 client,
                                               String text, int cx, int topY) {
        drawCenteredScaledColoredText(context, client, text, cx, topY, DAMAGE_TEXT_SCALE,
                COLOR_SELECTED);
    }

    private static void drawCenteredScaledColoredText(net.minecraft.class_332 context,
                                                      class_310 client,
                                                      String text, int cx, int topY,
                                                      float scale, int color) {
        var tr = client.field_1772;
        int width = tr.method_1727(text);
        Matrix3x2fStack matrices = context.method_51448();
        // The push/pop pair keeps the translate and scale from leaking into later HUD draws.
        matrices.pushMatrix();
        matrices.translate(cx, topY);
        matrices.scale(scale, scale);
        // The width is measured unscaled and drawn at -width/2 after the translate, and the scale
        // applies to both. A 60 px label at 1.5 spans -45..+45 around cx on screen.
        context.method_51433(tr, text, -width / 2, 0, color, true);
        matrices.popMatrix();
    }

    /** Pick a vibrant color for the cross-hair based on the penetration
     *  outcome. */
    private static int hitMarkerColor(PenetrationCalc.Outcome outcome) {
        return switch (outcome) {
            case PEN -> COLOR_HIT_MARKER_PEN;
            case NON_PEN -> COLOR_HIT_MARKER_NON_PEN;
            case RICOCHET -> COLOR_HIT_MARKER_RICOCHET;
        };
    }

    private static VehicleEntity mountedVehicleOf(class_1657 player) {
        // Only a SeatEntity mount resolves to a vehicle, and any other mount gives null. A null
        // parent is also handled by the caller's null check.
        if (player.method_5854() instanceof SeatEntity seat) {
            return seat.getParentVehicle();
        }
        return null;
    }

    @Environment(EnvType.CLIENT)
    private record Line(String text, int color) {}
}
