package com.braberex.wtmc.client.render;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.hud.ClientHudConfig;
import com.braberex.wtmc.combat.MountAimGate;
import com.braberex.wtmc.combat.MuzzleResolver;
import com.braberex.wtmc.part.AnimatedGroupPose;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_9974;

import org.joml.Matrix4f;

/**
 * Per-frame 3D marker at the predicted impact point of the currently-driven
 * vehicle's selected gun mount.
 *
 * <p>Procedure each frame:
 * <ol>
 *   <li>Resolve the local player's SeatEntity, parent VehicleEntity, blueprint and
 *       selected mount's muzzleGroup.</li>
 *   <li>Compute the live muzzle world pose via {@link AnimatedGroupPose}.</li>
 *   <li>Ray-cast the client world along the muzzle direction.</li>
 *   <li>Color amber when {@link MountAimGate#isOnTarget(VehicleEntity, PartDef, String)}
 *       returns true, else red.</li>
 *   <li>Emit a small camera-facing ring of boxes at that world point.</li>
 * </ol>
 *
 * <p>Toggled via the {@code show_gun_aim_marker} field of the client HUD config.
 */
@Environment(EnvType.CLIENT)
public final class GunAimMarkerOverlay {

    /** Cap on raycast distance, in blocks. */
    private static final double MAX_RANGE_M = 2000.0;

    /** Outline line width passed to the box renderer. */
    private static final float LINE_WIDTH = 4.0f;

    /** Marker colors. ARGB packing. */
    private static final int COLOR_ON_TARGET  = 0xFFFFA020; // amber
    private static final int COLOR_BLOCKED    = 0xFFFF3030; // red

    /** Number of boxes sampled on the camera-facing ring. */
    private static final int RING_SEGMENTS = 20;

    private GunAimMarkerOverlay() {}

    /** Register the per-frame renderer. */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(GunAimMarkerOverlay::render);
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // Both are needed below: the player for the seat lookup, the world for the raycast.
        if (client.field_1687 == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;
        if (!ClientHudConfig.getOrLoad().show_gun_aim_marker) return;

        VehicleEntity vehicle = drivenVehicleOf(client.field_1724);
        // Only the driver of a ground vehicle gets a marker; editing or destroyed vehicles get
        // none either.
        if (vehicle == null || vehicle.isEditing() || vehicle.isAirClass() || vehicle.isDestroyed()) return;
        Blueprint bp = vehicle.getBlueprint();
        if (bp == null) return;
        Blueprint.PartEntry rootEntry = bp.parts().get(bp.root());
        PartDef hullDef = rootEntry == null ? null : WTMCMod.partRegistry().resolve(rootEntry.part());
        // Muzzle poses come only from the hull's animated groups, so a hull without any has
        // nothing to aim.
        if (hullDef == null || hullDef.animatedGroups().isEmpty()) return;

        String muzzleGroup = selectedMuzzleGroup(vehicle, hullDef);
        if (muzzleGroup == null) return;
        PartDef.AnimatedGroupDef gunDef = hullDef.animatedGroups().get(muzzleGroup);
        // A group that exists but declares no muzzle has no point to cast from.
        if (gunDef == null || !gunDef.hasMuzzle()) return;

        Map<String, Matrix4f> poses = AnimatedGroupPose.compute(
                hullDef.animatedGroups(), vehicle.getTurretYaw(),
                vehicle.getGunPitch(), vehicle.advanceAndGetSmoothedYaw());
        Matrix4f gunTransform = poses.get(muzzleGroup);
        if (gunTransform == null) return;

        double[] m = gunDef.muzzle();
        // The muzzle offset is given in the gun group's space together with its rest forward; the
        // vehicle position and yaw place the result in the world.
        var muzzle = MuzzleResolver.resolve(gunTransform,
                new org.joml.Vector3f((float) m[0], (float) m[1], (float) m[2]),
                AnimatedGroupPose.restForward(hullDef.animatedGroups(), muzzleGroup),
                new org.joml.Vector3f((float) vehicle.method_23317(), (float) vehicle.method_23318(), (float) vehicle.method_23321()),
                vehicle.method_36454(), 0f, 0f);
        class_243 from = new class_243(muzzle.worldPos().x, muzzle.worldPos().y, muzzle.worldPos().z);
        class_243 dir = new class_243(muzzle.worldDir().x, muzzle.worldDir().y, muzzle.worldDir().z);
        // A near-zero muzzle direction gives no usable ray, so no marker is drawn that frame.
        if (dir.method_1027() < 1e-6) return;
        // The ray ends MAX_RANGE_M along the muzzle direction, which is also the fallback marker
        // point.
        class_243 to = from.method_1019(dir.method_1029().method_1021(MAX_RANGE_M));

        class_239 hit = client.field_1687.method_17742(new class_3959(
                from, to,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, client.field_1724));

        // No block hit within range: fall back to the MAX_RANGE point so the
        // marker still shows where the muzzle points.
        class_243 markerPos = hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784() : to;

        // The colour comes from the aim gate alone, so a red marker can still sit on a block hit.
        boolean onTarget = MountAimGate.isOnTarget(vehicle, hullDef, muzzleGroup);
        int color = onTarget ? COLOR_ON_TARGET : COLOR_BLOCKED;

        drawMarker(context, markerPos, color);
    }

    /** Selected mount's muzzle-group key. */
    private static String selectedMuzzleGroup(VehicleEntity vehicle, PartDef hullDef) {
        List<String> types = vehicle.getWeaponTypeNames();
        int selected = vehicle.getSelectedWeaponGroup();
        // A negative or out-of-range selection index falls straight through to the tree's primary
        // muzzle group.
        String groupName = (selected >= 0 && selected < types.size()) ? types.get(selected) : null;
        if (groupName != null) {
            // Match by fire group (falling back to `type`) so multiple mounts
            // of one type resolve their own muzzle.
            PartDef.Weapon primary = hullDef.weapon();
            // A matching weapon without a muzzleGroup does not end the search; extra weapons and
            // then the fallback are tried.
            if (primary != null && groupName.equals(groupKeyOf(primary)) && primary.muzzleGroup() != null) {
                return primary.muzzleGroup();
            }
            for (var w : hullDef.extraWeapons()) {
                if (groupName.equals(groupKeyOf(w)) && w.muzzleGroup() != null) return w.muzzleGroup();
            }
        }
        // Fallback: the primary muzzle group of the animated-group tree.
        return AnimatedGroupPose.primaryMuzzleGroup(hullDef.animatedGroups()).orElse(null);
    }

    /** The fire group a {@link PartDef.Weapon} reports under. Falls back to
     *  the {@code type} when no fire group is declared. */
    private static String groupKeyOf(PartDef.Weapon w) {
        // An empty fire group counts as undeclared, the same as null.
        return (w.fireGroup() != null && !w.fireGroup().isEmpty()) ? w.fireGroup() : w.type();
    }

    /** Draw a small camera-facing ring of boxes at {@code worldPos}, plus one at
     *  the centre. Radius grows with camera distance so it stays visible. */
    private static void drawMarker(WorldRenderContext context, class_243 worldPos, int color) {
        class_243 cam = context.gameRenderer().method_19418().method_71156();
        // Boxes are positioned by these camera-relative offsets rather than by world coordinates.
        double rx = worldPos.field_1352 - cam.field_1352;
        double ry = worldPos.field_1351 - cam.field_1351;
        double rz = worldPos.field_1350 - cam.field_1350;

        // Example: at 100 blocks the radius is 2.0; closer than 17.5 blocks it stays 0.35, past
        // 300 blocks it stays 6.
        double dist = cam.method_1022(worldPos);
        // Ring radius scales with distance, clamped to 0.35..6 blocks.
        double radius = Math.max(0.35, Math.min(6.0, dist * 0.020));

        class_4587 matrices = context.matrices();
        class_4588 lines = context.consumers().method_73477(class_12249.field_64042);

        // Small cube outline drawn at every ring point.
        float dotHalf = (float) Math.max(0.05, radius * 0.06);
        // The dot half-size is 6% of the radius with a floor of 0.05, so a radius of 2.0 gives
        // 0.12.
        class_265 dot = class_259.method_1081(-dotHalf, -dotHalf, -dotHalf, dotHalf, dotHalf, dotHalf);

        // Ring lies on the plane perpendicular to the camera-to-marker ray,
        // spanned by a right/up basis.
        class_243 view = worldPos.method_1020(cam).method_1029();
        // Degenerate when view ≈ ±Y.
        class_243 right = new class_243(-view.field_1350, 0, view.field_1352).method_1029();
        class_243 up    = right.method_1036(view).method_1021(-1);

        // With 20 segments there is one box every 18 degrees.
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a = 2 * Math.PI * i / RING_SEGMENTS;
            class_243 p = right.method_1021(Math.cos(a) * radius).method_1019(up.method_1021(Math.sin(a) * radius));
            class_9974.method_62296(matrices, lines, dot,
                    rx + p.field_1352, ry + p.field_1351, rz + p.field_1350, color, LINE_WIDTH);
        }
        // Centre box marks the impact point itself.
        class_9974.method_62296(matrices, lines, dot, rx, ry, rz, color, LINE_WIDTH);
    }

    private static VehicleEntity drivenVehicleOf(class_1657 player) {
        if (!(player.method_5854() instanceof SeatEntity seat)) return null;
        // Only seat index 0 counts as driving; passengers get null and therefore no marker.
        if (seat.getSeatIndex() != 0) return null; // driver only
        return seat.getParentVehicle();
    }
}
