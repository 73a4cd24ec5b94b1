/*
 * Draws the gunner optic overlay while the vehicle sight is aiming. A mil reticle sits at the
 * screen centre, with the magnification line above it. A thermal status line follows when the
 * vehicle has a thermal capability. Below the reticle come the laser range reading and the
 * selected shell's icon with its ammo count. render reads VehicleSightState, ThermalVisionState,
 * VehicleAimHandler and the mounted vehicle each frame and keeps no state of its own. Every
 * reticle stroke goes through horizontal or vertical, which paint a SHADOW strip under a one-pixel
 * RETICLE line.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.client.MountedVehicleClientState;
import com.braberex.wtmc.client.input.VehicleAimHandler;
import com.braberex.wtmc.client.render.ThermalVisionState;
import com.braberex.wtmc.client.render.VehicleSightState;
import com.braberex.wtmc.combat.ThermalVision;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Gunner optic overlay: mil reticle, magnification, thermal status,
 * laser rangefinder reading and the selected shell's ammo count.
 */
@Environment(EnvType.CLIENT)
public final class GunnerSightHud {
    private static final int RETICLE = 0xFFE8ECE5;
    private static final int SHADOW = 0xD0000000;

    private GunnerSightHud() {
    }

    /**
     * Adds render after all previously registered HUD elements, under the id
     * wtmc:gunner_sight_hud.
     */
    public static void register() {
        HudElementRegistry.addLast(
                class_2960.method_60655("wtmc", "gunner_sight_hud"),
                GunnerSightHud::render);
    }

    private static void render(class_332 gfx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Unlike the vehicle-specific check in GaugeHud, the aiming test here is global, and the
        // vehicle comes from MountedVehicleClientState rather than from the player's seat.
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1690.field_1842
                || !ClientHudConfig.getOrLoad().show_gunner_sight_hud
                || !com.braberex.wtmc.client.render.VehicleSightState.isAiming()) {
            return;
        }
        VehicleEntity vehicle = com.braberex.wtmc.client.MountedVehicleClientState.vehicle(mc);
        if (vehicle == null) {
            return;
        }

        int cx = gfx.method_51421() / 2;
        int cy = gfx.method_51443() / 2;
        drawReticle(gfx, mc, cx, cy);

        // Locale.ROOT keeps the decimal point a dot whatever the user's locale; 2.5 prints as
        // "GUNNER OPTIC  2.5x".
        String optic = String.format(Locale.ROOT, "GUNNER OPTIC  %.1fx",
                com.braberex.wtmc.client.render.VehicleSightState.magnification());
        drawCentered(gfx, mc, optic, cx, cy - 94, -10037537);

        ThermalVision.Capability thermal = ThermalVisionState.capabilityFor(vehicle);
        if (thermal != null) {
            // The mode text and the line colour both follow isActive: bright RETICLE while thermal
            // is on, dimmer while on standby.
            String mode = ThermalVisionState.isActive() ? "WHOT" : "STBY";
            String status = String.format(Locale.ROOT, "THERMAL GEN%d  %s  [%s]",
                    thermal.generation(), mode, ThermalVisionState.toggleKeyLabel());
            drawCentered(gfx, mc, status, cx, cy - 82,
                    ThermalVisionState.isActive() ? RETICLE : -6378834);
        }
        // Places the info block 88 px below centre, but never closer than 28 px to the bottom. At
        // height 240 this gives min(208, 212) = 208; at height 200 it gives min(188, 172) = 172.
        int infoY = Math.min(cy + 88, gfx.method_51443() - 28);
        double measured = VehicleAimHandler.lastMeasuredDistanceM();
        // A negative reading means there is none, so dashes are shown. Otherwise the value is
        // rounded and zero-padded to four digits, so 850.4 prints as "LRF  0850 m".
        String range = measured >= 0.0
                ? String.format(Locale.ROOT, "LRF  %04d m", Math.round(measured))
                : "LRF  ---- m";
        drawCentered(gfx, mc, range, cx, infoY, RETICLE);
        String shell = vehicle.getWeaponShell();
        if (shell != null && !shell.isBlank()) {
            java.util.List<String> weaponTypes = vehicle.getWeaponTypeNames();
            // Clamps the selected group into the list range. For an empty list, size-1 is -1 and
            // max lifts it to 0, but the isEmpty check on the next line supplies "" instead.
            int selectedGroup = Math.max(0, Math.min(vehicle.getSelectedWeaponGroup(),
                    weaponTypes.size() - 1));
            String weaponType = weaponTypes.isEmpty() ? "" : weaponTypes.get(selectedGroup);
            class_1799 icon = com.braberex.wtmc.item.WTMCItems.shellIconStack(
                    weaponType, shell);
            String count = vehicle.getWeaponAmmo() + "/" + vehicle.getWeaponAmmoTotal();
            // Reserves 20 px for the icon ahead of the count text and centres the pair as one
            // block on cx.
            int contentWidth = 20 + mc.field_1772.method_1727(count);
            int contentX = cx - contentWidth / 2;
            gfx.method_51427(icon, contentX, infoY + 8);
            gfx.method_51433(mc.field_1772, count, contentX + 20, infoY + 12,
                    vehicle.getWeaponAmmo() > 0 ? -986126 : -42417,
                    true);
        }
    }

    /**
     * The four arms leave a 10 px gap around the centre. Horizontal ticks fall every 18 px with
     * labels on even steps: 8 at 36 px, 16 at 72 px and 24 at 108 px. Downward ticks fall every 14
     * px, labelled 8, 16 and 24 at 28, 56 and 84 px.
     */
    private static void drawReticle(class_332 gfx, class_310 mc, int cx, int cy) {
        horizontal(gfx, cx - 126, cx - 10, cy);
        horizontal(gfx, cx + 10, cx + 127, cy);
        vertical(gfx, cx, cy - 82, cy - 10);
        vertical(gfx, cx, cy + 10, cy + 99);

        for (int i = -6; i <= 6; i++) {
            if (i == 0) {
                continue;
            }
            int x = cx + i * 18;
            int half = Math.abs(i) % 2 == 0 ? 6 : 3;
            vertical(gfx, x, cy - half, cy + half + 1);
            if (Math.abs(i) % 2 == 0) {
                String mil = Integer.toString(Math.abs(i) * 4);
                gfx.method_51433(mc.field_1772, mil, x - mc.field_1772.method_1727(mil) / 2, cy + 9,
                        RETICLE, true);
            }
        }
        for (int i = 1; i <= 6; i++) {
            int y = cy + i * 14;
            int half = i % 2 == 0 ? 8 : 4;
            horizontal(gfx, cx - half, cx + half + 1, y);
            if (i % 2 == 0) {
                String mark = Integer.toString(i * 4);
                gfx.method_51433(mc.field_1772, mark, cx + 12, y - 4, RETICLE, true);
            }
        }
        // A 9x9 outline and a single centre pixel mark the aim point, inside corner brackets of
        // half-size 34.
        gfx.method_73198(cx - 4, cy - 4, 9, 9, RETICLE);
        gfx.method_25294(cx, cy, cx + 1, cy + 1, RETICLE);
        TacticalHudStyle.drawCornerBrackets(gfx, cx, cy, 34, 5, 0xA0E8ECE5);
    }

    /**
     * The shadow reaches one pixel past each end and one pixel below, so the light line keeps a
     * dark edge on any background.
     */
    private static void horizontal(class_332 gfx, int x1, int x2, int y) {
        gfx.method_25294(x1 - 1, y, x2 + 1, y + 2, SHADOW);
        gfx.method_25294(x1, y, x2, y + 1, RETICLE);
    }

    private static void vertical(class_332 gfx, int x, int y1, int y2) {
        gfx.method_25294(x, y1 - 1, x + 2, y2 + 1, SHADOW);
        gfx.method_25294(x, y1, x + 1, y2, RETICLE);
    }

    /**
     * Integer halving puts odd-width text half a pixel left of true centre.
     */
    private static void drawCentered(class_332 gfx, class_310 mc, String text, int cx, int y, int color) {
        gfx.method_51433(mc.field_1772, text, cx - mc.field_1772.method_1727(text) / 2, y, color, true);
    }
}
