/*
 * Launches smoke rounds from a vehicle, one for each launcher group in the root part's mesh.
 * launcherPositions turns each mesh group whose name starts with GROUP_PREFIX and has faces into
 * the centre of its bounding box, in vehicle-local coordinates. fire rotates those points by the
 * vehicle's yaw, pitch and roll, spreads landing points across a fan, hands each round to
 * SmokeScreenManager and then records the cooldown on the vehicle.
 */
package com.braberex.wtmc.combat;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;
import com.braberex.wtmc.vehicle.VehicleOrientation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

/** Smoke discharger: one independently timed smoke round per launcher group in the root part mesh. */
public final class SmokeDischarger {
    public static final String GROUP_PREFIX = "module_smoke";
    public static final int DEFAULT_SALVOS = 6;
    public static final int COOLDOWN_TICKS = 160;
    public static final double LAND_DISTANCE_M = 14.0;
    public static final int CLOUD_DURATION_TICKS = 600;
    private static final double FAN_TOTAL_DEG = 60.0;

    private SmokeDischarger() {}

    /** Vehicle-local launcher positions from the root part mesh; empty when mesh/part data is unavailable. */
    public static List<Vector3f> launcherPositions(Blueprint bp, PartRegistry registry) {
        if (bp == null || registry == null) return List.of();
        Blueprint.PartEntry root = bp.parts().get(bp.root());
        if (root == null) return List.of();
        PartDef def = registry.resolve(root.part());
        if (def == null) return List.of();
        ObjMesh mesh = registry.getOrLoadMesh(def);
        if (mesh == null) return List.of();
        var out = new ArrayList<Vector3f>();
        for (var group : mesh.groups.values()) {
            if (group.name != null && group.name.startsWith(GROUP_PREFIX) && !group.faces.isEmpty()) {
                var box = group.aabb(mesh);
                out.add(new Vector3f(box.centerX(), box.centerY(), box.centerZ()));
            }
        }
        return out;
    }

    /** Launch the round matching each launcher in a 60° fan and start the cooldown. */
    public static void fire(class_3218 world, VehicleEntity vehicle) {
        // Firing needs an intact vehicle, a ready discharger and salvos left; a blueprint without
        // launcher groups fires nothing and starts no cooldown.
        if (vehicle.isDestroyed() || !vehicle.smokeReady() || vehicle.getSmokeLeft() <= 0) return;
        List<Vector3f> launchers = launcherPositions(vehicle.getBlueprint(), WTMCMod.partRegistry());
        if (launchers.isEmpty()) return;

        // The fan centre is the vehicle yaw minus the turret yaw, and every spread offset is added
        // to it.
        float mount = vehicle.method_36454() - vehicle.getTurretYaw();
        class_243 origin = vehicle.method_73189();
        int volleyCount = launchers.size();
        for (int index = 0; index < volleyCount; index++) {
            // Offsets are spaced evenly across 60 degrees: four launchers give -30, -10, 10 and
            // 30, and a single launcher fires along the centre.
            double spreadDeg = volleyCount == 1 ? 0.0 : -FAN_TOTAL_DEG / 2.0 + FAN_TOTAL_DEG * index / (volleyCount - 1);
            double yawRadians = Math.toRadians(mount + spreadDeg);
            // Horizontal unit vector: yaw 0 points along +Z and yaw +90 along -X.
            class_243 direction = new class_243(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
            // Range cycles every three rounds through -0.55, 0 and +0.55 around 14 m, giving
            // 13.45, 14 and 14.55 m.
            double roundDistance = LAND_DISTANCE_M + ((index % 3) - 1) * 0.55;
            class_243 landing = origin.method_1019(direction.method_1021(roundDistance)).method_1031(0.0, 0.25, 0.0);
            // The round index matches the launcher index, so each launcher's mesh position is the
            // start point of its own round.
            Vector3f localLauncher = launchers.get(index);
            Vector3f rotatedLauncher = VehicleOrientation.rotate(
                    new Vector3f(localLauncher), vehicle.method_36454(),
                    vehicle.getBodyPitch(), vehicle.getRoll());
            class_243 launchPos = origin.method_1031(rotatedLauncher.x, rotatedLauncher.y, rotatedLauncher.z);
            // Fuses are staggered too: 16, 18, 20 and 22 ticks, repeating every four rounds.
            int fuseTicks = 16 + (index % 4) * 2;
            SmokeScreenManager.launch(world, launchPos, landing, CLOUD_DURATION_TICKS, fuseTicks);
            world.method_65096(class_2398.field_11240, launchPos.field_1352, launchPos.field_1351, launchPos.field_1350, 2, 0.04, 0.04, 0.04, 0.06);
            world.method_65096(class_2398.field_11204, launchPos.field_1352, launchPos.field_1351, launchPos.field_1350, 5, 0.12, 0.10, 0.12, 0.07);
            world.method_65096(class_2398.field_11251, launchPos.field_1352, launchPos.field_1351, launchPos.field_1350, 3, 0.08, 0.08, 0.08, 0.03);
        }
        world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                class_3417.field_14702, class_3419.field_15248, 1.2F, 0.7F);
        // The cooldown is recorded once per salvo, after every round has been launched.
        vehicle.noteSmokeFired(COOLDOWN_TICKS);
    }
}
