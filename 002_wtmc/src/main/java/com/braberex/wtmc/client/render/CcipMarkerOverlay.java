package com.braberex.wtmc.client.render;

import com.braberex.wtmc.client.hud.ClientHudConfig;
import com.braberex.wtmc.client.input.AirKeyBindings;
import com.braberex.wtmc.combat.CcipPredictor;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_9974;

import org.joml.Vector3d;

/** Client-side CCIP (bomb impact point) marker, predicted with {@link CcipPredictor}
 *  from the piloted vehicle's position and velocity.
 *
 *  <p>Renders ONLY when:
 *  <ul>
 *    <li>Config {@code show_ccip_marker} is true.</li>
 *    <li>Free-look is not held.</li>
 *    <li>Local player is piloting (seat 0) an air-class vehicle that isn't being edited.</li>
 *    <li>The selected weapon group is of type {@code bomb}.</li>
 *  </ul>
 *
 *  <p>Visual: a ring of small boxes around the impact point, a cross through its center
 *  and a vertical beacon line. */
@Environment(EnvType.CLIENT)
public final class CcipMarkerOverlay {

    /** Radius of the CCIP ring, meters. */
    private static final float RING_RADIUS = 2.0f;
    private static final int   RING_SEGMENTS = 32;
    private static final float LINE_WIDTH = 5.0f;
    /** Height of the vertical beacon line, meters. */
    private static final float BEACON_HEIGHT = 12.0f;
    private static final int   COLOR_CCIP        = 0xFFFF3020;

    /** Maximum number of blocks scanned downward from the vehicle to find the ground. */
    private static final int GROUND_SCAN_MAX_DEPTH = 320;

    private CcipMarkerOverlay() { }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(CcipMarkerOverlay::render);
    }

    private static void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        ClientHudConfig hudConfig = ClientHudConfig.getOrLoad();
        if (!hudConfig.show_ccip_marker) return;

        // Suppress the marker entirely while free-look is held.
        if (AirKeyBindings.FREE_LOOK.method_1434()) return;

        VehicleEntity vehicle = pilotedVehicleOf(mc.field_1724);
        if (vehicle == null || vehicle.isEditing() || !vehicle.isAirClass()) return;
        // CCIP is hidden whenever the SELECTED weapon group isn't bomb-typed.
        List<String> weaponTypes = vehicle.getWeaponTypeNames();
        int selectedGroup = vehicle.getSelectedWeaponGroup();
        if (selectedGroup < 0 || selectedGroup >= weaponTypes.size()
                || !"bomb".equals(weaponTypes.get(selectedGroup))) return;

        // Predict from the vehicle's current position and velocity down to the ground Y.
        class_243 position = vehicle.method_73189();
        class_243 velocity = vehicle.method_18798();
        int groundY = findGroundY(mc.field_1687, vehicle.method_24515());
        if (groundY == Integer.MIN_VALUE) return; // no ground found — skip the marker
        CcipPredictor.Impact impact = CcipPredictor.predict(
                new Vector3d(position.field_1352, position.field_1351, position.field_1350),
                new Vector3d(velocity.field_1352, velocity.field_1351, velocity.field_1350),
                groundY);
        if (impact == null) return;

        drawRing(ctx, impact.position());
    }

    /** Find the first non-air block DOWNWARD from the vehicle and return the Y of its top
     *  face (block index + 1). The scan starts one block below the vehicle's own block.
     *
     *  <p>Returns {@link Integer#MIN_VALUE} if no non-air block is found within
     *  {@link #GROUND_SCAN_MAX_DEPTH} blocks (or above the world's minimum Y). */
    private static int findGroundY(class_638 level, class_2338 center) {
        class_2338.class_2339 cur = center.method_25503();
        int bottom = level.method_31607();
        // Clamp the scan floor so we never go past the world's build floor.
        int scanFloor = Math.max(bottom, center.method_10264() - GROUND_SCAN_MAX_DEPTH);
        for (int y = center.method_10264() - 1; y >= scanFloor; y--) {
            cur.method_33098(y);
            if (!level.method_8320(cur).method_26215()) {
                // The drop surface is the top face of this block.
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Draw a ring of {@code RING_SEGMENTS} small boxes around {@code worldPos}, a cross
     *  through its center and a vertical beacon line. {@code worldPos} is in world
     *  coordinates; the camera position is subtracted here. */
    private static void drawRing(WorldRenderContext ctx, Vector3d worldPos) {
        class_243 cam = ctx.gameRenderer().method_19418().method_71156();
        double relX = worldPos.x - cam.field_1352;
        double relY = worldPos.y - cam.field_1351;
        double relZ = worldPos.z - cam.field_1350;
        class_4587 matrices = ctx.matrices();
        class_4588 lines = ctx.consumers().method_73477(class_12249.field_64042);

        // One small box shape reused for every ring segment.
        float dotHalf = 0.08f;
        class_265 ringDot = class_259.method_1081(-dotHalf, -dotHalf, -dotHalf, dotHalf, dotHalf, dotHalf);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = 2.0 * Math.PI * i / RING_SEGMENTS;
            double dx = Math.cos(a0) * RING_RADIUS;
            double dz = Math.sin(a0) * RING_RADIUS;
            class_9974.method_62296(
                    matrices, lines,
                    ringDot,
                    relX + dx,
                    relY + 0.05,
                    relZ + dz,
                    COLOR_CCIP, LINE_WIDTH);
        }

        // Two axis-aligned bars through the ring center form a cross.
        class_265 crossX = class_259.method_1081(-RING_RADIUS, 0, -RING_RADIUS * 0.03, RING_RADIUS, RING_RADIUS * 0.06, RING_RADIUS * 0.03);
        class_265 crossZ = class_259.method_1081(-RING_RADIUS * 0.03, 0, -RING_RADIUS, RING_RADIUS * 0.03, RING_RADIUS * 0.06, RING_RADIUS);
        class_9974.method_62296(matrices, lines, crossX, relX, relY, relZ, COLOR_CCIP, LINE_WIDTH);
        class_9974.method_62296(matrices, lines, crossZ, relX, relY, relZ, COLOR_CCIP, LINE_WIDTH);

        // Vertical beacon: thin box straight up.
        class_265 beacon = class_259.method_1081(-0.1, 0, -0.1, 0.1, BEACON_HEIGHT, 0.1);
        class_9974.method_62296(
                matrices, lines,
                beacon,
                relX, relY, relZ,
                COLOR_CCIP, LINE_WIDTH);
    }

    private static VehicleEntity pilotedVehicleOf(class_1657 player) {
        if (player.method_5854() instanceof SeatEntity seat) {
            if (seat.getSeatIndex() != 0) return null;
            return seat.getParentVehicle();
        }
        return null;
    }
}
