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

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_9779;

/**
 * Top-bar overlay visible only while the local player is seated in a vehicle
 * whose {@link VehicleEntity#isAirClass()} reports {@code true}.  Shows forward speed,
 * altitude, an optional STALL warning, the weapon-group and ammo lines, and (at screen centre)
 * a small cross-hair reticle plus a lock marker — all read from the {@link VehicleEntity}.
 */
@Environment(EnvType.CLIENT)
public final class AirHud {

    // ---- Geometry ----------------------------------------------------------
    private static final int RETICLE_ARM_LEN     = 6;
    /**
     * Each arm runs from GAP to GAP+LEN px from the centre, so with 3 and 6 the cross spans 18 px
     * and leaves a 6 px empty square in the middle.
     */
    private static final int RETICLE_GAP         = 3;   // gap from centre to each arm (so total post = 2*GAP+2*LEN = 18px)
    private static final int RETICLE_THICKNESS   = 1;

    private static final int COLOR_RETICLE       = 0xFFE0E0E0;

    private static final int PANEL_WIDTH = 150;
    private static final int MARGIN      = 4;
    private static final int LINE_HEIGHT = 10;
    private static final int BAR_HEIGHT  = 6;

    private static final int BG_COLOR     = 0xB0101018;
    private static final int BORDER_COLOR = 0xFF60686F;

    private static final int COLOR_TITLE        = 0xFFE08A2E;
    private static final int COLOR_TEXT         = 0xFFE0E0E0;
    private static final int COLOR_STALL_BRIGHT = 0xFFFF3030;
    private static final int COLOR_STALL_DIM    = 0xFF802020;
    private static final int COLOR_SELECTED     = 0xFFE0A82E;
    private static final int COLOR_NO_AMMO      = 0xFFFF5050;
    private static final int COLOR_BAR_FULL     = 0xFF80FF80;
    private static final int COLOR_BAR_EMPTY    = 0xFF404040;

    /**
     * 20 ticks per second times 3.6 (m/s to km/h), counting one block as one metre; for example, 2
     * blocks/tick gives 144 km/h.
     */
    private static final float SPEED_BLOCKS_PER_TICK_TO_KMH = 72.0f;

    /** How far below the aircraft to scan for an AGL reading before we give up. */
    private static final int AGL_SCAN_MAX_DEPTH = 320;

    // ---- Lock (radar-style on-screen marker) ------------------------------
    /** Half-side of the outer corner-bracket box when the lock is mid-acquisition (px). */
    private static final int LOCK_BRACKET_HALF_ACQUIRING_START = 26;
    /** Half-side of the outer corner-bracket box when fully locked (px). */
    private static final int LOCK_BRACKET_HALF_LOCKED          = 11;
    /** Colored in semi-yellow while ACQUIRING, dashed feel via tick blink. */
    private static final int COLOR_LOCK_ACQUIRING = 0xFFFFC040;
    /** Solid red once the system has a confirmed lock. */
    private static final int COLOR_LOCK_LOCKED    = 0xFFFF4040;

    private AirHud() {}

    public static void register() {
        // Added last, so this layer draws over the HUD layers registered before it.
        HudElementRegistry.addLast(class_2960.method_60655("wtmc", "air_hud"), AirHud::render);
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;
        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();
        if (!hudConfig.show_air_hud) return;

        VehicleEntity vehicle = mountedVehicleOf(client.field_1724);
        // Editing and non-air vehicles get nothing, including the reticle and lock marker, since
        // those are drawn at the end of this method.
        if (vehicle == null || vehicle.isEditing() || !vehicle.isAirClass()) return;

        float speedKmh = vehicle.getSpeed() * SPEED_BLOCKS_PER_TICK_TO_KMH;
        // Floor rather than a plain cast, so a negative Y such as -0.5 shows as -1, not 0.
        int altitudeY  = (int) Math.floor(vehicle.method_23318());
        // A value of -1 means no ground was found, and the altitude line then leaves out the AGL
        // figure.
        int agl        = altitudeAboveGround(client.field_1687, vehicle.method_24515());
        boolean stalled = vehicle.isStalled();

        List<String> weaponTypes = vehicle.getWeaponTypeNames();
        List<String> shellNames  = vehicle.getWeaponShellNames();
        // A single weapon type would only repeat itself, so the group line needs at least two.
        boolean showWeaponGroupLine = weaponTypes.size() > 1;
        boolean hasGun = !shellNames.isEmpty();

        class_327 textRenderer = client.field_1772;

        // Lines we always draw: speed + altitude + stall row.
        int lineCount = 3;
        if (showWeaponGroupLine) lineCount++;
        if (hasGun)              lineCount++;
        boolean showReloadBar = hudConfig.show_reload_bar && hasGun;
        // This count must match the rows drawn below or text spills past the border. With every
        // row shown: 5*10 + 8 + 10 = 68 px. The reload bar reserves a full line although it is
        // only 6 px tall.
        int panelHeight = lineCount * LINE_HEIGHT + MARGIN * 2 + (showReloadBar ? LINE_HEIGHT : 0);

        int screenWidth = context.method_51421();
        int x = (screenWidth - PANEL_WIDTH) / 2;
        int y = 16;

        context.method_25294(x, y, x + PANEL_WIDTH, y + panelHeight, BG_COLOR);
        // Drawn after the fill so the border stays on top.
        context.method_73198(x, y, PANEL_WIDTH, panelHeight, BORDER_COLOR);

        int textY = y + MARGIN;
        context.method_51433(textRenderer,
                String.format("%.0f km/h", speedKmh),
                x + MARGIN, textY, COLOR_TITLE, true);
        textY += LINE_HEIGHT;

        String altLine = agl >= 0
                ? String.format("ALT %d  AGL %d", altitudeY, agl)
                : String.format("ALT %d", altitudeY);
        context.method_51433(textRenderer, altLine, x + MARGIN, textY, COLOR_TEXT, true);
        textY += LINE_HEIGHT;

        if (stalled) {
            long time = client.field_1687.method_75260();
            // Blinks on a 10-count cycle: 5 counts bright, then 5 dim.
            boolean brightPhase = (time % 10) < 5;
            context.method_51433(textRenderer, "STALL",
                    x + MARGIN, textY,
                    brightPhase ? COLOR_STALL_BRIGHT : COLOR_STALL_DIM,
                    true);
        }
        // Advanced outside the check so the row is always reserved and the lines below don't jump
        // when a stall starts or ends.
        textY += LINE_HEIGHT;

        // "WPN gun maingun" — only when the plane has more than one weapon
        if (showWeaponGroupLine) {
            int selectedGroup = vehicle.getSelectedWeaponGroup();
            StringBuilder groupLine = new StringBuilder("WPN ");
            for (int i = 0; i < weaponTypes.size(); i++) {
                if (i > 0) groupLine.append(' ');
                // A selected index outside the list brackets nothing.
                if (i == selectedGroup) {
                    groupLine.append('[').append(weaponTypes.get(i)).append(']');
                } else {
                    groupLine.append(weaponTypes.get(i));
                }
            }
            context.method_51433(textRenderer, groupLine.toString(),
                    x + MARGIN, textY, COLOR_SELECTED, true);
            textY += LINE_HEIGHT;
        }

        // "AP 3 / 12" — current shell name, its remaining count and the remaining total.
        double reloadProgress = 1.0;
        if (hasGun) {
            String selectedShell = vehicle.getWeaponShell();
            int selectedRemaining = vehicle.getWeaponAmmo();
            int totalRemaining = vehicle.getWeaponAmmoTotal();
            reloadProgress = vehicle.getWeaponReload();

            // A null or empty shell name shows NO AMMO in red, and no counts are shown.
            boolean anySelected = selectedShell != null && !selectedShell.isEmpty();
            String ammoLine = anySelected
                    ? selectedShell + "  " + selectedRemaining + " / " + totalRemaining
                    : "NO AMMO";
            context.method_51433(textRenderer, ammoLine,
                    x + MARGIN, textY,
                    anySelected ? COLOR_SELECTED : COLOR_NO_AMMO,
                    true);
            textY += LINE_HEIGHT;
        }

        if (showReloadBar) {
            int barX = x + MARGIN;
            int barY = textY;
            int barWidth = PANEL_WIDTH - MARGIN * 2;
            context.method_25294(barX, barY, barX + barWidth, barY + BAR_HEIGHT, COLOR_BAR_EMPTY);
            // Clamped to 0..1 so the fill never leaves the bar. For example, width 142 at progress
            // 0.5 fills 71 px.
            int filledWidth = (int) Math.round(barWidth * Math.max(0.0, Math.min(1.0, reloadProgress)));
            if (filledWidth > 0) {
                context.method_25294(barX, barY, barX + filledWidth, barY + BAR_HEIGHT, COLOR_BAR_FULL);
            }
            // Outlined last so the border sits over the fill.
            context.method_73198(barX, barY, barWidth, BAR_HEIGHT, BORDER_COLOR);
        }

        drawFixedWeaponReticle(context, hudConfig, vehicle);
        drawLockMarker(context, client, vehicle);
    }

    /** Tiny cross-hair at the exact screen centre.  Suppressed while the free-look key is held.
     *  Only drawn when the locally-mounted vehicle actually carries at least one FIXED
     *  weapon position, since there's no point showing a "where the bullet lands" target
     *  when nothing in the build is bore-synced.  The fixed-weapon scan is cached per-BP and
     *  recomputed only when the client-side blueprint reference changes. */
    private static void drawFixedWeaponReticle(class_332 context, ClientHudConfig hudConfig, VehicleEntity vehicle) {
        if (!hudConfig.show_fixed_weapon_reticle) return;
        if (AirKeyBindings.FREE_LOOK.method_1434()) return;
        // Cheap checks run first. hasFixedWeapon may rescan the whole blueprint.
        if (!hasFixedWeapon(vehicle)) return;

        int cx = context.method_51421() / 2;
        int cy = context.method_51443() / 2;
        // With half at 0, each arm is exactly one pixel thick, from cy to cy+1 (or cx to cx+1).
        int half = 0;

        // Horizontal arms (left + right), each separated from centre by a small gap so the
        // centre itself stays clear.
        context.method_25294(cx - RETICLE_GAP - RETICLE_ARM_LEN, cy - half,
                cx - RETICLE_GAP,                   cy + half + 1,
                COLOR_RETICLE);
        context.method_25294(cx + RETICLE_GAP,                   cy - half,
                cx + RETICLE_GAP + RETICLE_ARM_LEN, cy + half + 1,
                COLOR_RETICLE);

        // Vertical arms (top + bottom).
        context.method_25294(cx - half,                          cy - RETICLE_GAP - RETICLE_ARM_LEN,
                cx + half + 1,                      cy - RETICLE_GAP,
                COLOR_RETICLE);
        context.method_25294(cx - half,                          cy + RETICLE_GAP,
                cx + half + 1,                      cy + RETICLE_GAP + RETICLE_ARM_LEN,
                COLOR_RETICLE);

    }

    /** Corner-bracket marker that follows the lock target's on-screen position and reflects
     *  the lock state.  Hidden when there is no lock, when the target is gone or dead, or when
     *  it is behind the camera. */
    private static void drawLockMarker(class_332 context, class_310 client, VehicleEntity vehicle) {
        LockManager.State state = vehicle.getLockState();
        if (state == LockManager.State.NONE) return;

        // The target is looked up by id each frame. If it has left the world or is no longer
        // alive, the marker is hidden.
        class_1297 target = client.field_1687.method_8469(vehicle.getLockTargetId());
        if (target == null || !target.method_5805()) return;

        // Anchor at the target's vertical centre.
        class_243 targetPos = target.method_73189()
                .method_1031(0, target.method_17682() * 0.5, 0);

        // Project world → screen via the camera's perspective.
        float[] screen = worldToScreen(client, targetPos, context.method_51421(), context.method_51443());
        if (screen == null) return;

        // Only points behind the camera are dropped. A target in front but off-screen is pinned 6
        // px inside the screen edge.
        int cx = (int) class_3532.method_15363(
                screen[0], 6.0F, context.method_51421() - 6.0F);
        int cy = (int) class_3532.method_15363(
                screen[1], 6.0F, context.method_51443() - 6.0F);

        if (state == LockManager.State.ACQUIRING) {
            // Box shrinks from START → LOCKED as the lock progresses, so its size shows
            // how far along the lock is.
            int lockTimeTicks = Math.max(1, 40);
            float p = class_3532.method_15363((float) vehicle.getLockProgress() / lockTimeTicks, 0f, 1f);
            int half = Math.round(LOCK_BRACKET_HALF_ACQUIRING_START
                    - (LOCK_BRACKET_HALF_ACQUIRING_START - LOCK_BRACKET_HALF_LOCKED) * p);
            // Shown for 3 counts out of every 6.
            boolean blink = (client.field_1687.method_75260() % 6) < 3;
            if (blink) drawCornerBox(context, cx, cy, half, COLOR_LOCK_ACQUIRING);
        } else {
            drawCornerBox(context, cx, cy, LOCK_BRACKET_HALF_LOCKED, COLOR_LOCK_LOCKED);
            context.method_51433(client.field_1772, "LOCK",
                cx + LOCK_BRACKET_HALF_LOCKED + 3, cy - 4, COLOR_LOCK_LOCKED, true);
        }
    }

    /** Four right-angle corners forming an open box around the centre. Each arm is short
     *  enough to leave the middle clear so the target stays visible. */
    private static void drawCornerBox(class_332 context, int cx, int cy, int half, int color) {
        // Arms are a third of the half-size but never under 3 px: half 26 gives 8 and half 11
        // gives 3.
        int armLen = Math.max(3, half / 3);
        // Top-left
        context.method_25294(cx - half,            cy - half,           cx - half + armLen, cy - half + 1,    color);
        context.method_25294(cx - half,            cy - half,           cx - half + 1,      cy - half + armLen, color);
        // Top-right
        context.method_25294(cx + half - armLen,   cy - half,           cx + half,          cy - half + 1,     color);
        context.method_25294(cx + half - 1,        cy - half,           cx + half,          cy - half + armLen, color);
        // Bottom-left
        context.method_25294(cx - half,            cy + half - 1,       cx - half + armLen, cy + half,         color);
        context.method_25294(cx - half,            cy + half - armLen,  cx - half + 1,       cy + half,         color);
        // Bottom-right
        context.method_25294(cx + half - armLen,   cy + half - 1,       cx + half,          cy + half,         color);
        context.method_25294(cx + half - 1,        cy + half - armLen,  cx + half,          cy + half,         color);
    }

    /** Project a world position onto the on-screen plane.  Returns null when the point is
     *  behind the camera so the reticle silently disappears instead of jittering wildly. */
    private static float[] worldToScreen(class_310 client, class_243 worldPos,
                                          int screenWidth, int screenHeight) {
        class_1297 cam = client.method_1560();
        // Falls back to the player when there is no camera entity. If both are missing, nothing is
        // projected.
        if (cam == null) cam = client.field_1724;
        if (cam == null) return null;

        class_243 camPos = cam.method_5836(1.0f);
        class_243 forward = cam.method_5828(1.0f).method_1029();

        // Build a camera basis: forward is `forward`; derive right/up via the world-up cross.
        class_243 worldUp = new class_243(0, 1, 0);
        class_243 right = forward.method_1036(worldUp);
        if (right.method_1027() < 1e-6) return null; // looking straight up/down — degenerate
        right = right.method_1029();
        // Up is rebuilt from right and forward so the three axes stay perpendicular when the view
        // pitches.
        class_243 up = right.method_1036(forward).method_1029();

        class_243 rel = worldPos.method_1020(camPos);
        double viewZ = rel.method_1026(forward);
        // The 0.05 threshold also keeps the divisions below away from a near-zero depth.
        if (viewZ <= 0.05) return null; // behind the camera
        double viewX = rel.method_1026(right);
        double viewY = rel.method_1026(up);

        double fovDeg = client.field_1690.method_41808().method_41753();
        // Treats the option as the vertical field of view. For example, 70° on a 480 px tall
        // screen gives 240 / tan(35°) ≈ 343.
        double focal = (screenHeight / 2.0) / Math.tan(Math.toRadians(fovDeg) / 2.0);
        float sx = screenWidth / 2.0f + (float) ((viewX / viewZ) * focal);
        // Screen Y grows downward, so camera-up is subtracted.
        float sy = screenHeight / 2.0f - (float) ((viewY / viewZ) * focal);
        return new float[] { sx, sy };
    }

    // ---- Fixed-weapon cache ------------------------------------------------
    //
    // Keyed on the blueprint reference: a different reference triggers a rescan.

    private static Blueprint fixedWeaponCacheKey;
    /**
     * A single shared cache, matched by reference identity and not by equals(). A blueprint
     * changed in place keeps its old result, and switching between vehicles rescans.
     */
    private static boolean   cachedHasFixedWeapon;

    /** Cheap per-frame lookup; rescans the blueprint only when the reference changes. */
    private static boolean hasFixedWeapon(VehicleEntity vehicle) {
        Blueprint bp = vehicle.getBlueprint();
        // A null blueprint also works here: it matches the initial key and returns the initial
        // false.
        if (bp != fixedWeaponCacheKey) {
            fixedWeaponCacheKey = bp;
            cachedHasFixedWeapon = computeHasFixedWeapon(bp);
        }
        return cachedHasFixedWeapon;
    }

    private static boolean computeHasFixedWeapon(Blueprint bp) {
        if (bp == null) return false;
        PartRegistry registry = WTMCMod.partRegistry();
        for (String nodeKey : bp.parts().keySet()) {
            Blueprint.PartEntry entry = bp.parts().get(nodeKey);
            PartDef def = registry.resolve(entry.part());
            if (def == null) continue;
            // Only gun-category parts with a weapon definition count, and the first fixed one is
            // enough.
            if (!"gun".equals(def.category())) continue;
            if (def.weapon() == null) continue;
            if (FixedWeaponClassifier.isFixed(bp, registry, nodeKey)) return true;
        }
        return false;
    }

    /** Distance in blocks from {@code pos} down to the first non-air cell, capped so the
     *  scan stays cheap even when the aircraft is far above the terrain.
     *  Returns {@code -1} when no non-air block was found within the scan window. */
    private static int altitudeAboveGround(class_638 world, class_2338 pos) {
        class_2338.class_2339 cursor = pos.method_25503();
        int bottom = world.method_31607();
        // The scan never goes below the world bottom, nor more than AGL_SCAN_MAX_DEPTH under the
        // aircraft.
        int scanFloor = Math.max(bottom, pos.method_10264() - AGL_SCAN_MAX_DEPTH);
        for (int y = pos.method_10264() - 1; y >= scanFloor; y--) {
            cursor.method_33098(y);
            if (!world.method_8320(cursor).method_26215()) {
                // Counts the air cells between. For example, pos Y 100 with the first solid block
                // at 97 gives 2, and a solid block directly below gives 0.
                return pos.method_10264() - y - 1;
            }
        }
        return -1;
    }

    private static VehicleEntity mountedVehicleOf(class_1657 player) {
        // Only a seat counts. Riding anything else hides the air HUD.
        if (player.method_5854() instanceof SeatEntity seat) {
            return seat.getParentVehicle();
        }
        return null;
    }
}
