/*
 * Draws the bottom-centre weapon panel for air and sea vehicles and hands other vehicles to
 * GroundWeaponHud. draw first sizes the layout: a window of up to five weapon groups, shrunk to
 * fit the screen, then a shell strip that takes the remaining width up to nine slots. It then
 * draws a header with the selected group and the ammo count, the group buttons, and the selected
 * group's shells with their icons.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.item.WTMCItems;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class WeaponSlotHud {
    private static final int GROUP_WIDTH = 34;
    private static final int SLOT_SIZE = 26;
    private static final int GAP = 2;
    private static final int PADDING = 4;
    private static final int HEADER_HEIGHT = 12;
    /**
     * 4 + 12 + 26 + 4 = 46 pixels: the header and one row of slots between top and bottom padding.
     */
    private static final int PANEL_HEIGHT = PADDING + HEADER_HEIGHT + SLOT_SIZE + PADDING;

    private WeaponSlotHud() {
    }

    static void draw(class_332 context, class_310 client, VehicleEntity vehicle) {
        if (!vehicle.isAirClass() && !vehicle.isSeaClass()) {
            GroundWeaponHud.draw(context, client, vehicle);
            return;
        }
        List<String> weaponTypes = vehicle.getWeaponTypeNames();
        if (weaponTypes.isEmpty()) {
            return;
        }
        // Clamped so an out-of-range selection still indexes a real group.
        int selectedGroup = Math.max(0, Math.min(vehicle.getSelectedWeaponGroup(), weaponTypes.size() - 1));
        List<String> shellNames = vehicle.getWeaponShellNames();
        // Usable width is the screen width less 12, but never under 120, even on a narrower
        // screen.
        int maxContentWidth = Math.max(120, context.method_51421() - 12);
        int groupsShown = Math.min(5, weaponTypes.size());
        int groupRowWidth = groupsShown * GROUP_WIDTH + Math.max(0, groupsShown - 1) * GAP;
        // First group of the visible window, chosen so the selected group is its last slot where
        // possible: 7 groups with group 6 selected gives min(2, 2) = 2, showing groups 2 to 6,
        // while group 1 selected gives max(0, -3) = 0.
        int groupStart = Math.max(0, Math.min(selectedGroup - groupsShown + 1, weaponTypes.size() - groupsShown));
        // Drops groups until the group row, its padding and one shell slot fit; on a 150-pixel
        // screen (limit 138) the widths go 212, 176, 140, 104, leaving 2 groups, and at least one
        // group always stays.
        while (groupsShown > 1 && groupRowWidth + PADDING * 2 + SLOT_SIZE > maxContentWidth) {
            groupsShown--;
            groupRowWidth = groupsShown * GROUP_WIDTH + Math.max(0, groupsShown - 1) * GAP;
        }

        // Size the shell strip to the weapon group with the most shells.
        int maxShellCount = 0;
        for (int i = 0; i < weaponTypes.size(); i++) {
            maxShellCount = Math.max(maxShellCount, vehicle.getWeaponShellNamesForGroup(i).size());
        }
        // n slots take 28n - 2 pixels, so adding one GAP to the remaining width before dividing by
        // 28 counts how many fit, with a floor of 1.
        int shellCapacity = Math.max(1, (maxContentWidth - groupRowWidth - PADDING * 2 + GAP) / (SLOT_SIZE + GAP));
        // Sized by the largest group so the strip keeps its width when switching groups, capped at
        // 9 and at what fits; it is 0 when no group has shells.
        int shellSlots = Math.min(9, Math.min(maxShellCount, shellCapacity));
        int shellRowWidth = shellSlots * SLOT_SIZE + Math.max(0, shellSlots - 1) * GAP;
        int rowWidth = groupRowWidth + PADDING * 2 + shellRowWidth;
        // At least 220 wide but never wider than the screen less 4; the panel is then centred and
        // placed 4 pixels above the bottom.
        int panelWidth = Math.min(context.method_51421() - 4, Math.max(220, rowWidth + PADDING * 2));
        int x = (context.method_51421() - panelWidth) / 2;
        int y = context.method_51443() - PANEL_HEIGHT - 4;
        TacticalHudStyle.drawPanel(context, x, y, panelWidth, PANEL_HEIGHT, TacticalHudStyle.ACCENT);

        String weaponType = weaponTypes.get(selectedGroup);
        // Group numbers are shown 1-based, so index 1 of a cannon group reads WPN CANNON  ALT+2.
        String header = "WPN " + weaponType.toUpperCase(Locale.ROOT) + "  ALT+" + (selectedGroup + 1);
        String selectedShell = vehicle.getWeaponShell();
        boolean hasSelection = selectedShell != null && !selectedShell.isEmpty();
        String ammo = hasSelection
            ? "AMMO  " + vehicle.getWeaponAmmo() + " / " + vehicle.getWeaponAmmoTotal()
            : "NO AMMO";
        context.method_51433(client.field_1772, header, x + PADDING, y + PADDING, TacticalHudStyle.CYAN, true);
        int ammoX = x + panelWidth - PADDING - client.field_1772.method_1727(ammo);
        // Right-aligned, but kept at least 72 pixels right of the header's start.
        context.method_51433(client.field_1772, ammo, Math.max(x + PADDING + 72, ammoX),
            y + PADDING, hasSelection ? TacticalHudStyle.ACCENT : TacticalHudStyle.DANGER, true);

        int rowX = x + (panelWidth - rowWidth) / 2;
        int rowY = y + PADDING + HEADER_HEIGHT;

        // Weapon groups (selector list + button hints).
        for (int i = 0; i < groupsShown; i++) {
            int groupIndex = groupStart + i;
            int gx = rowX + i * (GROUP_WIDTH + GAP);
            boolean selected = groupIndex == selectedGroup;
            context.method_25294(gx, rowY, gx + GROUP_WIDTH, rowY + SLOT_SIZE,
                selected ? 0xC0183A40 : TacticalHudStyle.PANEL_BG);
            context.method_73198(gx, rowY, GROUP_WIDTH, SLOT_SIZE,
                selected ? TacticalHudStyle.CYAN : TacticalHudStyle.BORDER_DIM);
            context.method_51433(client.field_1772, "A" + (groupIndex + 1), gx + 2, rowY + 2,
                selected ? TacticalHudStyle.CYAN : TacticalHudStyle.TEXT_DIM, true);
            String shortName = shortWeaponName(weaponTypes.get(groupIndex));
            context.method_51433(client.field_1772, shortName,
                gx + (GROUP_WIDTH - client.field_1772.method_1727(shortName)) / 2, rowY + 15,
                selected ? TacticalHudStyle.TEXT : TacticalHudStyle.TEXT_DIM, true);
        }

        // Ammo strip (selected group).
        int separatorX = rowX + groupRowWidth + 3;
        context.method_25294(separatorX, rowY + 2, separatorX + 1, rowY + SLOT_SIZE - 2, TacticalHudStyle.BORDER_DIM);
        int shellX = rowX + groupRowWidth + PADDING * 2;
        // Only the selected group's shells fill slots; slots beyond its count, present because the
        // sizing used the largest group, are drawn empty.
        int drawnShells = Math.min(shellSlots, shellNames.size());
        for (int i = 0; i < shellSlots; i++) {
            int sx = shellX + i * (SLOT_SIZE + GAP);
            boolean occupied = i < drawnShells;
            String shellName = occupied ? shellNames.get(i) : "";
            boolean selected = occupied && shellName.equals(selectedShell);
            context.method_25294(sx, rowY, sx + SLOT_SIZE, rowY + SLOT_SIZE,
                selected ? 0xD04A3A1D : TacticalHudStyle.PANEL_BG);
            context.method_73198(sx, rowY, SLOT_SIZE, SLOT_SIZE,
                selected ? TacticalHudStyle.ACCENT : TacticalHudStyle.BORDER_DIM);
            if (occupied) {
                // Shell icon and slot number.
                class_1799 icon = WTMCItems.shellIconStack(weaponType, shellName);
                context.method_51427(icon, sx + 5, rowY + 6);
                context.method_51433(client.field_1772, Integer.toString(i + 1), sx + 2, rowY + 2,
                    selected ? TacticalHudStyle.ACCENT : TacticalHudStyle.TEXT_DIM, true);
            }
        }
    }

    /**
     * Known types get fixed abbreviations, matched case-insensitively; any other type keeps its
     * first four characters in upper case, so torpedo becomes TORP and gun stays GUN.
     */
    private static String shortWeaponName(String type) {
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "cannon" -> "GUN";
            case "autocannon" -> "AC";
            case "rocket" -> "RKT";
            case "missile" -> "MSL";
            case "bomb" -> "BMB";
            default -> type.length() <= 4 ? type.toUpperCase(Locale.ROOT) : type.substring(0, 4).toUpperCase(Locale.ROOT);
        };
    }
}
