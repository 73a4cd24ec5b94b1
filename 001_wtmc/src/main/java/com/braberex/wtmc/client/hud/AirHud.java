package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.input.AirKeyBindings;
import com.braberex.wtmc.combat.LockManager;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.FixedWeaponClassifier;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_9779;

/**
 * Cockpit-style flight instruments for the player's mounted air vehicle. The left edge shows a
 * speed tape (km/h), the right edge an altitude tape (block Y, with AGL as a secondary readout),
 * plus a STALL alert while the vehicle is stalled, the weapon slot panel, a fixed-weapon centre
 * reticle (hidden while free-look is held) and a missile-lock marker.
 *
 * <p>The whole HUD, the speed tape and the reticle are gated by {@link ClientHudConfig}.
 */
@Environment(EnvType.CLIENT)
public final class AirHud {

    private static final int RETICLE_ARM_LEN = 6;
    private static final int RETICLE_GAP = 3;
    private static final int RETICLE_THICKNESS = 1;
    private static final int COLOR_RETICLE = 0xFFE0E0E0;
    private static final int MARGIN = 4;
    private static final int LINE_HEIGHT = 10;
    private static final int BAR_HEIGHT = 6;
    private static final int TAPE_WIDTH = 66;
    private static final int TAPE_HEIGHT = 70;
    private static final int TAPE_EDGE_MARGIN = 7;
    private static final int WEAPON_PANEL_WIDTH = 194;
    private static final int COLOR_STALL_BRIGHT = 0xFFFF3030;
    private static final int COLOR_STALL_DIM = 0xFF802020;
    /**
     * Speed is in blocks per tick. 20 ticks per second times 3.6 gives 72, so 0.5 blocks/tick
     * reads as 36 km/h.
     */
    private static final float SPEED_BLOCKS_PER_TICK_TO_KMH = 72.0F;
    /** How far below the airframe to scan for the ground. */
    private static final int AGL_SCAN_MAX_DEPTH = 320;

    /**
     * Missile-lock marker geometry. The acquiring bracket shrinks from the outer size to the locked
     * size as the lock fills; the locked box is tight on the target.
     */
    private static final int LOCK_BRACKET_HALF_ACQUIRING_START = 26;
    private static final int LOCK_BRACKET_HALF_LOCKED = 11;
    private static final int COLOR_LOCK_ACQUIRING = 0xFFFFC040;
    private static final int COLOR_LOCK_LOCKED = 0xFFFF4040;

    /** Cache for {@link #hasFixedWeapon} keyed on the Blueprint instance. */
    private static Blueprint fixedWeaponCacheKey;
    /**
     * This value is valid only for the blueprint held in fixedWeaponCacheKey. Both fields are read
     * and written only through hasFixedWeapon.
     */
    private static boolean cachedHasFixedWeapon;

    private AirHud() {}

    public static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("wtmc", "air_hud"), AirHud::render);
    }

    /**
     * Nothing is drawn without a world and player, when the air HUD is toggled off, or when the
     * seat's vehicle is missing, being edited or not air class. Later draws land on top of earlier
     * ones.
     */
    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;

        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();
        if (!hudConfig.show_air_hud) return;

        VehicleEntity vehicle = mountedVehicleOf(client.field_1724);
        if (vehicle == null || vehicle.isEditing() || !vehicle.isAirClass()) return;

        float speedKmh = vehicle.getSpeed() * SPEED_BLOCKS_PER_TICK_TO_KMH;
        // Floor rather than a cast, so Y = -0.5 reads -1 instead of 0.
        int altitudeY = (int) Math.floor(vehicle.method_23318());
        // A result of -1 means no ground was found within the scan depth; the label below tests
        // agl >= 0.
        int agl = altitudeAboveGround(client.field_1687, vehicle.method_24515());
        // Both tapes share this vertically centred top edge. On a 240 px tall screen it is 120 -
        // 35 = 85.
        int tapeY = context.method_51443() / 2 - TAPE_HEIGHT / 2;

        if (hudConfig.show_speed) {
            drawTelemetryTape(context, client, TAPE_EDGE_MARGIN, tapeY, "SPD  km/h", Math.round(speedKmh), 20, null, 0xFF66D6DF, /*ticksOnLeft=*/false);
        }

        String aglLabel = agl >= 0 ? "AGL  " + agl : "AGL  --";
        // The altitude tape ignores show_speed. It sits against the right edge with the same 7 px
        // margin as the speed tape on the left.
        drawTelemetryTape(context, client, context.method_51421() - TAPE_WIDTH - TAPE_EDGE_MARGIN, tapeY, "ALT  m", altitudeY, 50, aglLabel, 0xFF66D6DF, /*ticksOnLeft=*/true);

        if (vehicle.isStalled()) {
            // Blinks on a 10-tick cycle: bright for 5 ticks, dim for 5.
            boolean brightPhase = client.field_1687.method_75260() % 10L < 5L;
            drawCenteredAlert(context, client, "STALL", brightPhase ? COLOR_STALL_BRIGHT : COLOR_STALL_DIM);
        }

        WeaponSlotHud.draw(context, client, vehicle);

        drawFixedWeaponReticle(context, hudConfig, vehicle);
        drawLockMarker(context, client, vehicle);
    }

    /**
     * Draw one instrument tape: a framed panel with five value rows spaced by {@code valueStep}
     * around the current value, a highlighted centre row, a small tick gauge at one edge, and an
     * optional secondary readout line.
     *
     * @param valueStep   amount per row (20 km/h on the speed tape, 50 m on altitude)
     * @param ticksOnLeft whether value pointer ticks sit on the panel's left edge (altitude tape) —
     *                    keeps the gauge nested against the screen centre
     */
    private static void drawTelemetryTape(
            class_332 context,
            class_310 client,
            int x,
            int y,
            String label,
            int value,
            int valueStep,
            String aside,
            int accent,
            boolean ticksOnLeft) {
        TacticalHudStyle.drawPanel(context, x, y, TAPE_WIDTH, TAPE_HEIGHT, accent);

        int labelWidth = client.field_1772.method_1727(label);
        context.method_51433(client.field_1772, label, x + (TAPE_WIDTH - labelWidth) / 2, y + 4, 0xFF9EAAAE, true);

        // The centre row sits 36 px below the panel top, and rows are 9 px apart.
        int centerY = y + 36;
        // Five-row window: the centred row is the current value, neighbours step by one
        // valueStep each side.
        int rowStep = 9;
        for (int i = -2; i <= 2; i++) {
            int rowY = centerY + i * rowStep - 4;
            // Larger values are drawn above. With value 300 and step 50 the rows read 400, 350,
            // 300, 250, 200 from top to bottom.
            int valueShown = value - i * valueStep;
            String shown = String.valueOf(valueShown);
            // With ticks on the right the digits are right-aligned 13 px from that edge so they
            // stay clear of the gauge; otherwise they start 13 px in from the left.
            int textX = ticksOnLeft ? x + 13 : x + TAPE_WIDTH - 13 - client.field_1772.method_1727(shown);
            if (i == 0) {
                // The highlight band and the accent pointer mark only the current-value row.
                context.method_25294(x + TAPE_EDGE_MARGIN, rowY - 1, x + TAPE_WIDTH - TAPE_EDGE_MARGIN, rowY + 9, 0xB02B373C);
                context.method_25294(ticksOnLeft ? x + 5 : x + TAPE_WIDTH - 7, rowY - 1, ticksOnLeft ? x + 7 : x + TAPE_WIDTH - 5, rowY + 9, accent);
            }
            int color = i == 0 ? 0xFFF0F3F2 : 0xFF9EAAAE;
            context.method_51433(client.field_1772, shown, textX, rowY, color, i == 0);

            // Small tick gauge on the outer edge of each row — major tick on the current row.
            int tickX = ticksOnLeft ? x + 5 : x + TAPE_WIDTH - 9;
            int tickLength = i == 0 ? 5 : 3;
            // Right-edge ticks end at x + TAPE_WIDTH - 4 and grow leftwards, so the 5 px major and
            // 3 px minor ticks share their outer end.
            context.method_25294(ticksOnLeft ? tickX : tickX + 5 - tickLength, rowY + 4, ticksOnLeft ? tickX + tickLength : tickX + 5, rowY + 5, accent);
        }

        if (aside != null) {
            context.method_51433(client.field_1772, aside, x + TAPE_EDGE_MARGIN - 1, y + TAPE_HEIGHT - LINE_HEIGHT - 1, 0xFFF0B342, true);
        }
    }

    /** Centred warning panel above the screen centre — STALL alert. */
    private static void drawCenteredAlert(class_332 context, class_310 client, String label, int color) {
        int width = 68;
        int height = 18;
        int x = (context.method_51421() - width) / 2;
        // The 18 px panel starts 54 px above the screen centre, so it ends 36 px above it.
        int y = context.method_51443() / 2 - 54;
        TacticalHudStyle.drawPanel(context, x, y, width, height, color);
        context.method_51433(client.field_1772, label, x + (width - client.field_1772.method_1727(label)) / 2, y + 5, color, true);
    }

    // ────────────────────────────────── fixed-weapon reticle ──────────────────────────────────

    // Fixed-weapon sight reticle, drawn only when the blueprint carries a hull-fixed gun and
    // free-look is not held.
    private static void drawFixedWeaponReticle(class_332 context, ClientHudConfig hudConfig, VehicleEntity vehicle) {
        // The cheap checks run first; the blueprint scan is last and is cached.
        if (!hudConfig.show_fixed_weapon_reticle) return;
        if (AirKeyBindings.FREE_LOOK.method_1434()) return;
        if (!hasFixedWeapon(vehicle)) return;
        int cx = context.method_51421() / 2;
        int cy = context.method_51443() / 2;
        // Open cross with a centre gap, framed by corner brackets.
        TacticalHudStyle.drawCornerBrackets(context, cx, cy, 15, 4, COLOR_RETICLE);
        // Each arm spans 3 to 9 px from the centre, leaving a 6 px hole across the middle.
        context.method_25294(cx - RETICLE_GAP - RETICLE_ARM_LEN, cy, cx - RETICLE_GAP, cy + RETICLE_THICKNESS, COLOR_RETICLE);
        context.method_25294(cx + RETICLE_GAP, cy, cx + RETICLE_GAP + RETICLE_ARM_LEN, cy + RETICLE_THICKNESS, COLOR_RETICLE);
        context.method_25294(cx, cy - RETICLE_GAP - RETICLE_ARM_LEN, cx + RETICLE_THICKNESS, cy - RETICLE_GAP, COLOR_RETICLE);
        context.method_25294(cx, cy + RETICLE_GAP, cx + RETICLE_THICKNESS, cy + RETICLE_GAP + RETICLE_ARM_LEN, COLOR_RETICLE);
    }

    // Missile-lock marker. Projects the target into screen space (clamped to the screen edges,
    // skipped when behind the camera) and draws a corner bracket there: shrinking and blinking
    // while acquiring, solid with a "LOCK" label once locked.
    private static void drawLockMarker(class_332 context, class_310 client, VehicleEntity vehicle) {
        LockManager.State state = vehicle.getLockState();
        if (state == LockManager.State.NONE) return;
        // The target is looked up by entity id every frame. A missing or dead entity hides the
        // marker.
        class_1297 target = client.field_1687.method_8469(vehicle.getLockTargetId());
        if (target == null || !target.method_5805()) return;
        // The aim point is raised by half the entity's height to its vertical middle.
        class_243 targetPos = target.method_73189().method_1031(0.0, target.method_17682() * 0.5, 0.0);
        float[] screen = worldToScreen(client, targetPos, context.method_51421(), context.method_51443());
        if (screen == null) return;
        // Clamping keeps the marker at least 6 px inside every edge, so an off-screen target in
        // front still shows at the border.
        int cx = (int) class_3532.method_15363(screen[0], 6.0F, context.method_51421() - 6.0F);
        int cy = (int) class_3532.method_15363(screen[1], 6.0F, context.method_51443() - 6.0F);
        if (state == LockManager.State.ACQUIRING) {
            int lockTimeTicks = Math.max(1, LockManager.DEFAULT_LOCK_TIME_TICKS);
            // p is progress over 40 ticks, clamped to [0, 1]. The half-size shrinks from 26 to 11:
            // at progress 20, p = 0.5 and half = round(18.5) = 19.
            float p = class_3532.method_15363((float) vehicle.getLockProgress() / lockTimeTicks, 0.0F, 1.0F);
            int half = Math.round(LOCK_BRACKET_HALF_ACQUIRING_START - (LOCK_BRACKET_HALF_ACQUIRING_START - LOCK_BRACKET_HALF_LOCKED) * p);
            // Visible for 3 ticks of every 6-tick cycle while acquiring.
            boolean blink = client.field_1687.method_75260() % 6L < 3L;
            if (blink) {
                drawCornerBox(context, cx, cy, half, COLOR_LOCK_ACQUIRING);
            }
        } else {
            drawCornerBox(context, cx, cy, LOCK_BRACKET_HALF_LOCKED, COLOR_LOCK_LOCKED);
            context.method_51433(client.field_1772, "LOCK", cx + LOCK_BRACKET_HALF_LOCKED + 3, cy - 4, COLOR_LOCK_LOCKED, true);
        }
    }

    /** Four L-shaped corners around (cx, cy) with the given half-size. */
    private static void drawCornerBox(class_332 context, int cx, int cy, int half, int color) {
        // The arms are a third of the half-size but at least 3 px: half 11 gives 3, half 26 gives
        // 8.
        int armLen = Math.max(3, half / 3);
        // Each corner is one horizontal and one vertical 1 px strip that meet at the corner pixel.
        context.method_25294(cx - half, cy - half, cx - half + armLen, cy - half + 1, color);
        context.method_25294(cx - half, cy - half, cx - half + 1, cy - half + armLen, color);
        context.method_25294(cx + half - armLen, cy - half, cx + half, cy - half + 1, color);
        context.method_25294(cx + half - 1, cy - half, cx + half, cy - half + armLen, color);
        context.method_25294(cx - half, cy + half - 1, cx - half + armLen, cy + half, color);
        context.method_25294(cx - half, cy + half - armLen, cx - half + 1, cy + half, color);
        context.method_25294(cx + half - armLen, cy + half - 1, cx + half, cy + half, color);
        context.method_25294(cx + half - 1, cy + half - armLen, cx + half, cy + half, color);
    }

    /* Perspective projection from the camera entity's eye using the configured vertical FOV.
     * Null for target-behind-camera or a straight-up/down view; caller clamps to screen bounds. */
    private static float[] worldToScreen(class_310 client, class_243 worldPos, int screenWidth, int screenHeight) {
        class_1297 cam = client.method_1560();
        // Falls back to the player when no camera entity is set.
        if (cam == null) cam = client.field_1724;
        if (cam == null) return null;
        class_243 camPos = cam.method_5836(1f);
        class_243 forward = cam.method_5828(1f).method_1029();
        class_243 worldUp = new class_243(0, 1, 0);
        class_243 right = forward.method_1036(worldUp);
        // forward × worldUp vanishes when looking straight up or down, so no right vector can be
        // built.
        if (right.method_1027() < 1.0E-6) return null;
        right = right.method_1029();
        class_243 up = right.method_1036(forward).method_1029();
        class_243 rel = worldPos.method_1020(camPos);
        double viewZ = rel.method_1026(forward);
        // Points closer than 0.05 blocks ahead, or behind, are rejected; this also keeps viewZ
        // away from zero in the divisions below.
        if (viewZ <= 0.05) return null;
        double viewX = rel.method_1026(right);
        double viewY = rel.method_1026(up);
        double fovDeg = client.field_1690.method_41808().method_41753().intValue();
        // Focal length in pixels from the vertical FOV. At 70° on a 240 px screen it is 120 /
        // tan(35°) ≈ 171.
        double focal = (screenHeight / 2.0) / Math.tan(Math.toRadians(fovDeg) / 2.0);
        float sx = screenWidth / 2f + (float) (viewX / viewZ * focal);
        // Screen Y grows downward, so view-space up is subtracted.
        float sy = screenHeight / 2f - (float) (viewY / viewZ * focal);
        return new float[]{sx, sy};
    }

    private static boolean hasFixedWeapon(VehicleEntity vehicle) {
        Blueprint bp = vehicle.getBlueprint();
        // Compared by identity, so a new Blueprint instance recomputes even with equal contents. A
        // null blueprint matches the initial null key and yields false, the same as
        // computeHasFixedWeapon(null).
        if (bp != fixedWeaponCacheKey) {
            fixedWeaponCacheKey = bp;
            cachedHasFixedWeapon = computeHasFixedWeapon(bp);
        }
        return cachedHasFixedWeapon;
    }

    private static boolean computeHasFixedWeapon(Blueprint bp) {
        if (bp == null) return false;
        PartRegistry registry = WTMCMod.partRegistry();
        // Returns at the first fixed gun. Entries that don't resolve, aren't "gun" category or
        // have no weapon are skipped.
        for (String nodeKey : bp.parts().keySet()) {
            Blueprint.PartEntry entry = bp.parts().get(nodeKey);
            PartDef def = registry.resolve(entry.part());
            if (def == null || !"gun".equals(def.category()) || def.weapon() == null) continue;
            // A turret is "gun" category but isn't fixed.
            if (FixedWeaponClassifier.isFixed(bp, registry, nodeKey)) return true;
        }
        return false;
    }

    /**
     * Above-Ground Level altitude in blocks. Walks downward from the airframe's block position
     * looking for the first non-air block.
     *
     * <p>The walk is bounded by {@code AGL_SCAN_MAX_DEPTH} and the world bottom. Returns -1 when
     * no non-air block is found within that depth — shown as "AGL  --".
     */
    private static int altitudeAboveGround(class_638 world, class_2338 pos) {
        class_2338.class_2339 cursor = pos.method_25503();
        int bottom = world.method_31607();
        // The scan stops at the world bottom or 320 blocks down, whichever is higher.
        int scanFloor = Math.max(bottom, pos.method_10264() - AGL_SCAN_MAX_DEPTH);
        // Starts at the block directly below the vehicle's own block.
        for (int y = pos.method_10264() - 1; y >= scanFloor; y--) {
            cursor.method_33098(y);
            if (!world.method_8320(cursor).method_26215()) {
                // Counts the empty blocks in between. A vehicle at block Y 70 over ground at Y 63
                // reads 6.
                return pos.method_10264() - y - 1;
            }
        }
        return -1;
    }

    private static VehicleEntity mountedVehicleOf(class_1657 player) {
        // Only a SeatEntity mount counts; the vehicle is the seat's parent.
        if (player.method_5854() instanceof SeatEntity seat) {
            return seat.getParentVehicle();
        }
        return null;
    }
}
