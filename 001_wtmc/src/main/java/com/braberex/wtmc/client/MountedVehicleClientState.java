package com.braberex.wtmc.client;

import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Client-only helper resolving the vehicle whose seat the local player is sitting in. */
@Environment(EnvType.CLIENT)
public final class MountedVehicleClientState {
    private MountedVehicleClientState() {}

    /**
     * Null when there is no local player or it is not riding a SeatEntity. Otherwise it returns
     * the seat's parent vehicle, even while that vehicle is being edited.
     */
    public static VehicleEntity vehicle(class_310 client) {
        if (client.field_1724 != null && client.field_1724.method_5854() instanceof SeatEntity seat) {
            return seat.getParentVehicle();
        }
        return null;
    }

    /** A seat in a vehicle that is being edited does not count as mounted. */
    public static boolean isMounted(class_310 client) {
        VehicleEntity vehicle = vehicle(client);
        return vehicle != null && !vehicle.isEditing();
    }
}
