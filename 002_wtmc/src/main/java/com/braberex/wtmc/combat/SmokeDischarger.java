package com.braberex.wtmc.combat;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.vehicle.VehicleEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

/**
 * Fires a salvo of smoke screens. Each {@code module_smoke*} group of the
 * vehicle's root part mesh is one launcher. The salvo spreads width-wise:
 * each cloud gets its own bearing within a fan of {@link #FAN_TOTAL_DEG}
 * centred on the vehicle's facing and lands {@link #LAND_DISTANCE_M} out,
 * while a smoke puff is emitted at the matching launcher.
 *
 * <p>Server-only; the persistent clouds are handed to
 * {@link SmokeScreenManager}. Smoke has no round, no projectile, no damage.
 */
public final class SmokeDischarger {

    /**
     * Matched with startsWith, so every group whose name begins with this prefix counts as a
     * launcher.
     */
    public static final String GROUP_PREFIX = "module_smoke";

    /** Default number of smoke salvos. */
    public static final int DEFAULT_SALVOS = 6;

    /** Server-tick cooldown between full smoke salvos. */
    public static final int COOLDOWN_TICKS = 8 * 20;

    /** Distance from the vehicle at which a cloud lands, metres. */
    public static final double LAND_DISTANCE_M = 14.0;

    /** How long a landed cloud persists, ticks (~30 s). */
    public static final int CLOUD_DURATION_TICKS = 30 * 20;

    /** Total angular width of the launch fan, degrees. */
    private static final double FAN_TOTAL_DEG = 60.0;

    private SmokeDischarger() {}

    /**
     * Emit-points of this vehicle's smoke launchers: the AABB centres of the
     * root part mesh's non-empty {@code module_smoke*} groups, in mesh-local
     * coordinates.
     *
     * @return one centre per launcher group; empty when the blueprint,
     *         registry, root part or its mesh cannot be resolved.
     */
    public static List<Vector3f> launcherPositions(Blueprint bp, PartRegistry registry) {
        if (bp == null || registry == null) return List.of();
        Blueprint.PartEntry rootEntry = bp.parts().get(bp.root());
        if (rootEntry == null) return List.of();
        PartDef def = registry.resolve(rootEntry.part());
        if (def == null) return List.of();
        ObjMesh mesh = registry.getOrLoadMesh(def);
        if (mesh == null) return List.of();
        List<Vector3f> out = new ArrayList<>();
        // Launcher order follows the mesh's group iteration order, and fire pairs launcher i with
        // fan bearing i.
        for (ObjMesh.Group g : mesh.groups.values()) {
            // Groups without faces have no box to take a centre from.
            if (g.name == null || !g.name.startsWith(GROUP_PREFIX) || g.faces.isEmpty()) continue;
            ObjMesh.Aabb aabb = g.aabb(mesh);
            out.add(new Vector3f(aabb.centerX(), aabb.centerY(), aabb.centerZ()));
        }
        return out;
    }

    /**
     * Emit a salvo: one cloud and one launcher puff per launcher, then a
     * launch sound and the smoke cooldown. Does nothing when the vehicle is
     * destroyed, smoke is not ready, no smoke is left or it has no launchers.
     */
    public static void fire(class_3218 world, VehicleEntity vehicle) {
        // Every refusal returns before the cooldown is noted, so a refused call changes nothing.
        if (vehicle.isDestroyed() || !vehicle.smokeReady() || vehicle.getSmokeLeft() <= 0) return;

        List<Vector3f> launchers =
            launcherPositions(vehicle.getBlueprint(), WTMCMod.partRegistry());
        // Without launchers, no salvo happens and no cooldown starts.
        if (launchers.isEmpty()) return;

        float facingDeg = vehicle.method_36454() - vehicle.getTurretYaw();
        class_243 vehiclePos = vehicle.method_73189();
        int n = launchers.size();

        for (int i = 0; i < n; i++) {
            // Bearings spread evenly across the fan, centred on the facing.
            double offsetDeg = (n == 1) ? 0.0 : -FAN_TOTAL_DEG / 2.0 + FAN_TOTAL_DEG * i
                / (n - 1);
            double yaw = Math.toRadians(facingDeg + offsetDeg);
            // This is a horizontal unit vector: yaw 0 points along +Z and yaw 90 degrees along -X.
            class_243 dir = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
            // The cloud point lies 14 m out on that bearing and 0.3 above the vehicle position.
            class_243 land = vehiclePos.method_1019(dir.method_1021(LAND_DISTANCE_M)).method_1031(0.0, 0.3, 0.0);
            SmokeScreenManager.add(world, land, CLOUD_DURATION_TICKS);

            // Launch puff at this launcher, rotated by the vehicle's yaw.
            Vector3f local = VehicleSweep.rotateYawForward(
                new Vector3f(launchers.get(i)),
                vehicle.method_36454());
            world.method_65096(
                class_2398.field_11204,
                vehiclePos.field_1352 + local.x, vehiclePos.field_1351 + local.y, vehiclePos.field_1350 + local.z,
                6, 0.15, 0.15, 0.15, 0.08
            );
        }

        world.method_43128(null, vehiclePos.field_1352, vehiclePos.field_1351, vehiclePos.field_1350,
            class_3417.field_14702, class_3419.field_15248, 1.2f, 0.7f);
        // The cooldown is noted once per salvo, not once per launcher.
        vehicle.noteSmokeFired(COOLDOWN_TICKS);
    }
}
