/*
 * Shows a seeker lock panel above the screen centre for a mounted vehicle that can acquire a
 * missile lock, driven by its LockManager.State and lock progress. Static fields carry the last
 * vehicle id and state across frames. When ACQUIRING or LOCKED drops back to NONE, "LOCK LOST" is
 * shown for LOST_DISPLAY_TICKS world ticks. resetTracking clears this memory whenever no eligible
 * vehicle is present. While idle, the panel appears only if the selected weapon group is named
 * missile. An active lock adds centre corner brackets that close in as progress rises.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.client.MountedVehicleClientState;
import com.braberex.wtmc.combat.LockManager;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

/** Seeker lock cue for vehicles that can acquire a missile lock. */
@Environment(EnvType.CLIENT)
public final class MissileLockHud {
    private static final int PANEL_WIDTH = 142;
    private static final int PANEL_HEIGHT = 30;
    private static final int LOST_DISPLAY_TICKS = 30; // 1.5 s

    /**
     * -1 means no vehicle is tracked. Long.MIN_VALUE makes the test tick < lostUntilTick false
     * until a real lock loss sets it.
     */
    private static int trackedVehicleId = -1;
    private static LockManager.State previousState = LockManager.State.NONE;
    private static long lostUntilTick = Long.MIN_VALUE;

    private MissileLockHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "missile_lock_hud"),
                MissileLockHud::render);
    }

    private static void render(class_332 gfx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }
        if (!ClientHudConfig.getOrLoad().show_missile_lock_hud) {
            return;
        }
        VehicleEntity vehicle = com.braberex.wtmc.client.MountedVehicleClientState.vehicle(mc);
        // Clearing the memory here means a later mount starts without a stale LOCK LOST.
        if (vehicle == null || vehicle.isEditing() || !vehicle.canAcquireMissileLock()) {
            resetTracking();
            return;
        }

        LockManager.State state = vehicle.getLockState();
        boolean missileSelected = isMissileSelected(vehicle);
        // Must run before showingLost is computed, so a lock dropped on this very frame already
        // opens the LOCK LOST window. It also runs while the panel stays hidden, which keeps
        // previousState current.
        updateTransition(vehicle.method_5628(), state, mc.field_1687.method_75260());
        boolean showingLost = state == LockManager.State.NONE
                && mc.field_1687.method_75260() < lostUntilTick;
        // Idle with a non-missile weapon selected and no recent loss, the panel is not drawn at
        // all.
        if (!missileSelected && state == LockManager.State.NONE && !showingLost) {
            return;
        }

        int color = switch (state) {
            case NONE -> showingLost ? -42417
                    : -10037537;
            case ACQUIRING -> -1002686;
            case LOCKED -> -42417;
        };
        int x = (gfx.method_51421() - PANEL_WIDTH) / 2;
        int y = gfx.method_51443() / 2 - 92;
        TacticalHudStyle.drawPanel(gfx, x, y, PANEL_WIDTH, PANEL_HEIGHT, color);

        // Progress is clamped to the lock time, and max(1, ...) avoids dividing by zero. For
        // example, progress 10 of a 40-tick lock time gives 25%.
        int progress = class_3532.method_15340(vehicle.getLockProgress(), 0, LockManager.DEFAULT_LOCK_TIME_TICKS);
        int percent = Math.round(progress * 100.0F / Math.max(1, LockManager.DEFAULT_LOCK_TIME_TICKS));
        String status = switch (state) {
            case NONE -> showingLost ? "LOCK LOST" : "SEEKER READY  [F]";
            case ACQUIRING -> "ACQUIRING  " + percent + "%";
            case LOCKED -> "MISSILE LOCK";
        };
        drawCenteredText(gfx, mc, status, x, y + 4, PANEL_WIDTH, color);
        String targetInfo = targetInfo(mc, vehicle, state);
        drawCenteredText(gfx, mc, targetInfo, x, y + 14, PANEL_WIDTH,
                -6378834);

        int barX = x + 5;
        int barY = y + PANEL_HEIGHT - 5;
        int barWidth = PANEL_WIDTH - 10;
        gfx.method_25294(barX, barY, barX + barWidth, barY + 2, -1873781149);
        // The bar is full when locked, proportional while acquiring, and empty when idle or
        // showing LOCK LOST.
        float fraction = state == LockManager.State.LOCKED ? 1.0F
                : state == LockManager.State.ACQUIRING ? (float) progress / Math.max(1, LockManager.DEFAULT_LOCK_TIME_TICKS)
                : 0.0F;
        gfx.method_25294(barX, barY, barX + Math.round(barWidth * fraction), barY + 2, color);

        if (state != LockManager.State.NONE) {
            int cx = gfx.method_51421() / 2;
            int cy = gfx.method_51443() / 2;
            // While acquiring, the brackets shrink from half-size 28 toward 20 as fraction goes
            // from 0 to 1, so 0.5 gives 24; once locked they snap to 18.
            int half = state == LockManager.State.LOCKED ? 18 : 28 - Math.round(8.0F * fraction);
            TacticalHudStyle.drawCornerBrackets(gfx, cx, cy, half, 6, color);
        }
    }

    /**
     * A change of vehicle id wipes the previous state first, so switching vehicles cannot fake a
     * loss. Any step from a non-NONE state to NONE restarts the window at the current tick plus
     * LOST_DISPLAY_TICKS.
     */
    private static void updateTransition(int vehicleId, LockManager.State state, long worldTick) {
        if (trackedVehicleId != vehicleId) {
            trackedVehicleId = vehicleId;
            previousState = LockManager.State.NONE;
            lostUntilTick = Long.MIN_VALUE;
        }
        if (previousState != LockManager.State.NONE && state == LockManager.State.NONE) {
            lostUntilTick = worldTick + LOST_DISPLAY_TICKS;
        }
        previousState = state;
    }

    private static boolean isMissileSelected(VehicleEntity vehicle) {
        java.util.List<String> types = vehicle.getWeaponTypeNames();
        if (types.isEmpty()) {
            return false;
        }
        // Clamps the group index into range and matches the type name "missile"
        // case-insensitively.
        int selected = class_3532.method_15340(vehicle.getSelectedWeaponGroup(), 0, types.size() - 1);
        return "missile".equalsIgnoreCase(types.get(selected));
    }

    /**
     * When idle, fixed text is returned. Otherwise the target is looked up by id in the client
     * world, with a placeholder if it is absent, and the method_5739 result from the vehicle is
     * rounded to whole metres.
     */
    private static String targetInfo(class_310 mc, VehicleEntity vehicle, LockManager.State state) {
        if (state == LockManager.State.NONE) {
            return "FRONT CONE  192m";
        }
        class_1297 target = mc.field_1687.method_8469(vehicle.getLockTargetId());
        if (target == null) {
            return "TARGET DATA --";
        }
        int distance = Math.round(vehicle.method_5739(target));
        return "TGT " + target.method_5628() + "    " + distance + "m";
    }

    private static void drawCenteredText(class_332 gfx, class_310 mc, String text,
                                         int x, int y, int width, int color) {
        // Centres text within the given panel span instead of on the screen centre.
        gfx.method_51433(mc.field_1772, text, x + (width - mc.field_1772.method_1727(text)) / 2, y, color, true);
    }

    /**
     * Restores the same initial values as the field declarations.
     */
    private static void resetTracking() {
        trackedVehicleId = -1;
        previousState = LockManager.State.NONE;
        lostUntilTick = Long.MIN_VALUE;
    }
}
