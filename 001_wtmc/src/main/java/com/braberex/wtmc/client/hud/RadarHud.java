/*
 * Draws a radar scope panel at the top left of the HUD while the mounted vehicle has radar.
 * register adds render as a HUD element; each frame render draws the panel, a lock-state label,
 * the grid and the sweep line, then plots the contacts from contactsFor. contactsFor keeps its
 * last scan in static fields shared across frames and rescans only when the vehicle changes or
 * enough world ticks have passed.
 */
package com.braberex.wtmc.client.hud;

import com.braberex.wtmc.client.MountedVehicleClientState;
import com.braberex.wtmc.combat.LockManager;
import com.braberex.wtmc.combat.RadarSystem;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class RadarHud {
    // Panel geometry.
    private static final int PANEL_WIDTH = 102;
    private static final int PANEL_HEIGHT = 86;
    private static final int SCOPE_X_PAD = 6;
    private static final int SCOPE_Y = 16;
    private static final int SCOPE_WIDTH = 90;
    private static final int SCOPE_HEIGHT = 63;

    /**
     * Minimum number of world ticks between scans; frames in between reuse the cached contacts.
     */
    private static final int SCAN_INTERVAL_TICKS = 5;

    /**
     * Scan cache: the id of the vehicle last scanned, the tick of that scan and its contact list.
     */
    private static int cachedVehicleId = -1;
    private static long lastScanTick = Long.MIN_VALUE;
    private static List<RadarContact> cachedContacts = List.of();

    private RadarHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(class_2960.method_60655("wtmc", "radar_hud"), RadarHud::render);
    }

    /**
     * Draws nothing when there is no world or player, when client.field_1690.field_1842 is set,
     * when show_radar_hud is off, or when the vehicle is missing, being edited or lacks radar.
     */
    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }
        if (!ClientHudConfig.getOrLoad().show_radar_hud) {
            return;
        }
        VehicleEntity vehicle = MountedVehicleClientState.vehicle(client);
        if (vehicle == null || vehicle.isEditing() || !vehicle.hasRadar()) {
            return;
        }

        int x = 5;
        int y = 6;
        TacticalHudStyle.drawPanel(context, x, y, PANEL_WIDTH, PANEL_HEIGHT, TacticalHudStyle.CYAN);

        LockManager.State lockState = vehicle.getLockState();
        String mode = switch (lockState) {
            case NONE -> "RDR  SRC";
            case ACQUIRING -> "RDR  ACQ";
            case LOCKED -> "RDR  LOCK";
        };
        int modeColor = lockState == LockManager.State.LOCKED
            ? TacticalHudStyle.DANGER
            : lockState == LockManager.State.ACQUIRING
                ? TacticalHudStyle.WARNING
                : TacticalHudStyle.CYAN;
        context.method_51433(client.field_1772, mode, x + 5, y + 4, modeColor, true);
        // This label must follow RadarSystem.SEARCH_RANGE_BLOCKS, the scale used when plotting and
        // the scan limit in contactsFor.
        String range = "256m";
        context.method_51433(client.field_1772, range,
            x + PANEL_WIDTH - 5 - client.field_1772.method_1727(range), y + 4, TacticalHudStyle.TEXT_DIM, true);

        int sx = x + SCOPE_X_PAD;
        int sy = y + SCOPE_Y;
        context.method_25294(sx, sy, sx + SCOPE_WIDTH, sy + SCOPE_HEIGHT, 0xD0061114);
        context.method_73198(sx, sy, SCOPE_WIDTH, SCOPE_HEIGHT, TacticalHudStyle.BORDER_DIM);

        // Center line and horizontal range grid.
        context.method_25294(sx + SCOPE_WIDTH / 2, sy, sx + SCOPE_WIDTH / 2 + 1, sy + SCOPE_HEIGHT, 0x704F7A7E);
        // Lines sit at a quarter, half and three quarters of the height: round(63*i/4) gives 16,
        // 32 and 47.
        for (int i = 1; i < 4; i++) {
            int gy = sy + Math.round(SCOPE_HEIGHT * i / 4.0F);
            context.method_25294(sx, gy, sx + SCOPE_WIDTH, gy + 1, 0x504F7A7E);
        }

        // Cycles every 40 world ticks: tick % 40 runs 0..39, and dividing by 39 gives 0..1 across
        // columns 0..89; tick 20 gives round(0.513*89) = 46.
        float sweep = (client.field_1687.method_75260() % 40L) / 39.0F;
        int sweepX = sx + Math.round(sweep * (SCOPE_WIDTH - 1));
        context.method_25294(sweepX, sy + 1, sweepX + 1, sy + SCOPE_HEIGHT - 1, 0x8066D6DF);

        for (RadarContact contact : contactsFor(client, vehicle)) {
            // Bearing maps linearly across the width: minus the half angle lands on column 0, zero
            // on round(44.5) = 45, and plus the half angle on column 89.
            int px = sx + Math.round(((contact.bearing() / RadarSystem.SEARCH_HALF_ANGLE_DEG) * 0.5F + 0.5F) * (SCOPE_WIDTH - 1));
            // Distance rises from 2 pixels above the bottom (zero) to 2 below the top (full
            // range); half range lifts round(29.5) = 30 pixels, to offset 31.
            int py = sy + SCOPE_HEIGHT - 2 - (int) Math.round(contact.distance() / RadarSystem.SEARCH_RANGE_BLOCKS * (SCOPE_HEIGHT - 4));
            boolean locked = contact.entityId() == vehicle.getLockTargetId();
            int color = contact.friendly() ? TacticalHudStyle.TEAM_BLUE : TacticalHudStyle.TEAM_RED;
            // The locked target gets an unfilled 7 by 7 accent outline; every other contact gets a
            // 3 by 3 outline filled in its team colour.
            int half = locked ? 3 : 1;
            context.method_73198(px - half, py - half, half * 2 + 1, half * 2 + 1, locked ? TacticalHudStyle.ACCENT : color);
            if (!locked) {
                context.method_25294(px - 1, py - 1, px + 2, py + 2, color);
            }
        }

        // Own-position marker at the bottom center of the scope.
        context.method_25294(sx + SCOPE_WIDTH / 2 - 2, sy + SCOPE_HEIGHT - 3, sx + SCOPE_WIDTH / 2 + 3, sy + SCOPE_HEIGHT - 1, TacticalHudStyle.TEXT);
    }

    private static List<RadarContact> contactsFor(class_310 client, VehicleEntity vehicle) {
        long worldTick = client.field_1687.method_75260();
        // The cache is reused only for the same vehicle id and fewer than SCAN_INTERVAL_TICKS
        // ticks since the scan.
        if (cachedVehicleId == vehicle.method_5628() && worldTick - lastScanTick < SCAN_INTERVAL_TICKS) {
            return cachedContacts;
        }
        class_238 region = vehicle.method_5829().method_1014(RadarSystem.SEARCH_RANGE_BLOCKS);
        List<RadarContact> contacts = new ArrayList<>();
        for (VehicleEntity contact : client.field_1687.method_8390(
            VehicleEntity.class,
            region,
            other -> other != vehicle && other.method_5805() && !other.method_31481() && !other.isEditing() && !other.isDestroyed()
        )) {
            double dx = contact.method_23317() - vehicle.method_23317();
            double dy = contact.method_23318() - vehicle.method_23318();
            double dz = contact.method_23321() - vehicle.method_23321();
            // Range is checked on full 3D distance including height, while bearing uses only dx
            // and dz against vehicle.method_36454().
            double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
            float bearing = RadarSystem.relativeBearingDegrees(vehicle.method_36454(), dx, dz);
            if (distance > RadarSystem.SEARCH_RANGE_BLOCKS || Math.abs(bearing) > RadarSystem.SEARCH_HALF_ANGLE_DEG) {
                continue;
            }
            // Friendly needs a non-null team here and the same team object (compared with ==) on
            // the contact; a vehicle with no team sees every contact as hostile.
            boolean friendly = vehicle.getTeam() != null && vehicle.getTeam() == contact.getTeam();
            contacts.add(new RadarContact(contact.method_5628(), distance, bearing, friendly));
        }
        cachedVehicleId = vehicle.method_5628();
        lastScanTick = worldTick;
        // Immutable copy, so the list handed out on later frames cannot change.
        cachedContacts = List.copyOf(contacts);
        return cachedContacts;
    }

    @Environment(EnvType.CLIENT)
    private record RadarContact(int entityId, double distance, float bearing, boolean friendly) {
    }
}
