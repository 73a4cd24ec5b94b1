/*
 * Draws a bottom-centred armament rail: a header with the ammo count, then one box per
 * weapon-and-shell choice, with the current choice highlighted. draw flattens the vehicle's weapon
 * groups and their shell names into one list through WeaponSlotLayout. selectedChoice finds the
 * current entry in that list. A window of at most nine boxes then scrolls so the current entry
 * stays visible. fit trims the ammo text to the space beside the header label. Nothing is kept
 * between calls.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.combat.WeaponSlotLayout;
import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Bottom armament rail listing each weapon and shell choice of the vehicle. */
@Environment(EnvType.CLIENT)
final class GroundWeaponHud {
    private static final int CHOICE_WIDTH = 28;
    private static final int CHOICE_HEIGHT = 29;
    private static final int GAP = 2;
    private static final int PADDING = 4;
    private static final int HEADER_HEIGHT = 12;
    /**
     * Evaluates to 4*2 + 12 + 29 = 49 px: the header row plus one row of choice boxes, padded
     * above and below.
     */
    private static final int PANEL_HEIGHT = PADDING * 2 + HEADER_HEIGHT + CHOICE_HEIGHT;

    private GroundWeaponHud() {
    }

    static void draw(class_332 gfx, class_310 mc, VehicleEntity vehicle) {
        List<WeaponSlotLayout.Choice> all = WeaponSlotLayout.flatten(vehicle.getWeaponTypeNames(), vehicle::getWeaponShellNamesForGroup);
        // With no choices the whole rail is skipped, which also keeps the index arithmetic below
        // away from an empty list.
        if (all.isEmpty()) {
            return;
        }
        int selectedChoice = selectedChoice(all, vehicle);
        // Works out how many 28 px boxes with 2 px gaps fit in the screen width, capped at 9 and
        // never below 1. A 480 px screen gives (480 - 8 + 2) / 30 = 15, so 9; a 200 px screen
        // gives 6.
        int capacity = Math.max(1, Math.min(9, (gfx.method_51421() - 8 + GAP) / (CHOICE_WIDTH + GAP)));
        int shown = Math.min(capacity, all.size());
        // Scrolls just far enough for the selection to be the last box shown. For example,
        // selection 11 of 12 choices with 9 shown starts at min(3, 3) = 3, while selection 2
        // clamps to 0.
        int start = Math.max(0, Math.min(selectedChoice - shown + 1, all.size() - shown));
        int rowWidth = shown * CHOICE_WIDTH + Math.max(0, shown - 1) * GAP;
        // Nine boxes need 9*28 + 8*2 = 268 px, so the panel is 276 px wide. Narrower rows still
        // get 112 px, and no panel exceeds the screen width minus 4.
        int panelWidth = Math.min(gfx.method_51421() - 4, Math.max(112, rowWidth + PADDING * 2));
        int x = (gfx.method_51421() - panelWidth) / 2;
        int y = gfx.method_51443() - PANEL_HEIGHT - 4;
        TacticalHudStyle.drawPanel(gfx, x, y, panelWidth, PANEL_HEIGHT, -1002686);

        String ammo = vehicle.getWeaponAmmo() + "/" + vehicle.getWeaponAmmoTotal();
        gfx.method_51433(mc.field_1772, "ARMAMENT", x + PADDING, y + PADDING, -10037537, true);
        // Leaves 72 px for the ARMAMENT label and padding; the ammo text is right-aligned after
        // trimming.
        String fittedAmmo = fit(mc, ammo, panelWidth - 72);
        gfx.method_51433(mc.field_1772, fittedAmmo, x + panelWidth - PADDING - mc.field_1772.method_1727(fittedAmmo), y + PADDING,
                vehicle.getWeaponAmmo() > 0 ? -1002686 : -42417, true);

        int rowX = x + (panelWidth - rowWidth) / 2;
        int rowY = y + PADDING + HEADER_HEIGHT;
        for (int i = 0; i < shown; i++) {
            int choiceIndex = start + i;
            WeaponSlotLayout.Choice choice = all.get(choiceIndex);
            int sx = rowX + i * (CHOICE_WIDTH + GAP);
            boolean selected = choiceIndex == selectedChoice;
            gfx.method_25294(sx, rowY, sx + CHOICE_WIDTH, rowY + CHOICE_HEIGHT, selected ? -800441827 : -1039527917);
            gfx.method_73198(sx, rowY, CHOICE_WIDTH, CHOICE_HEIGHT, selected ? -1002686 : -1873781149);
            class_1799 icon = WTMCItems.shellIconStack(choice.weaponType(), choice.shellName());
            gfx.method_51427(icon, sx + 6, rowY + 7);
            // The label is the 1-based position in the full list, not in the visible window, so
            // scrolled boxes keep their numbers.
            gfx.method_51433(mc.field_1772, Integer.toString(choiceIndex + 1), sx + 2, rowY + 2,
                    selected ? -1002686 : -6378834, true);
        }
    }

    /**
     * Picks, in order, the choice matching both the selected group and the loaded shell name, then
     * the first choice of that group, then index 0.
     */
    private static int selectedChoice(List<WeaponSlotLayout.Choice> choices, VehicleEntity vehicle) {
        int selectedGroup = vehicle.getSelectedWeaponGroup();
        String selectedShell = vehicle.getWeaponShell();
        for (int i = 0; i < choices.size(); i++) {
            WeaponSlotLayout.Choice choice = choices.get(i);
            if (choice.groupIndex() == selectedGroup && choice.shellName().equals(selectedShell)) {
                return i;
            }
        }
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).groupIndex() == selectedGroup) {
                return i;
            }
        }
        return 0;
    }

    private static String fit(class_310 mc, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (mc.field_1772.method_1727(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int end = text.length();
        // Drops one character at a time until text plus "..." fits. If nothing fits, "..." is
        // returned alone, even if it is itself wider than maxWidth.
        while (end > 0 && mc.field_1772.method_1727(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return end > 0 ? text.substring(0, end) + ellipsis : ellipsis;
    }
}
