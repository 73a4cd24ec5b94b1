package com.braberex.wtmc.combat;

import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Raycasts vehicles along a shot path, excluding the vehicle the shooter is seated in.
 *
 * <p>Returns {@code {x, y, z, distance}} of the first vehicle hit, or {@code null}.
 */
public final class ExternalGunfire {
    private ExternalGunfire() {}

    public static double[] raycastVehicles(class_3218 world, class_243 from, class_243 to,
                                           class_1297 shooter) {
        // A shooter seated in a SeatEntity has that seat's parent vehicle passed to the sweep to
        // be excluded. A null shooter, or one not in a seat, passes null.
        VehicleEntity shooterVehicle = (shooter != null && shooter.method_5854() instanceof SeatEntity seat)
                ? seat.getParentVehicle()
                : null;
        VehicleSweep.Hit hit = VehicleSweep.sweep(world, from, to, shooter, shooterVehicle);
        if (hit == null) return null;
        class_243 p = hit.worldPos();
        // The array order is x, y, z, then distance.
        return new double[]{ p.field_1352, p.field_1351, p.field_1350, hit.distance() };
    }
}
