/*
 * Holds the client's sight state. Aiming holds while the right mouse button is down, no screen is
 * open, and the player sits in seat 0 of a usable ground vehicle. zoomIndex is the step handed to
 * OpticalZoom for magnification and field of view. Each successful aiming check calls onMount, so
 * entering another vehicle puts the zoom back at step 1.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.combat.OpticalZoom;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Клиентское состояние прицела: прицеливание по удерживаемой ПКМ
 * и дискретная ступень оптического зума.
 */
@Environment(EnvType.CLIENT)
public final class VehicleSightState {
    private static int mountedVehicleId = Integer.MIN_VALUE;
    /**
     * Starts at 1, and onMount sets it back to 1 whenever the vehicle id changes.
     */
    private static int zoomIndex = 1;

    private VehicleSightState() {}

    /**
     * Repeated calls with the same id leave the current zoom step unchanged.
     */
    public static void onMount(int vehicleId) {
        if (vehicleId != mountedVehicleId) {
            mountedVehicleId = vehicleId;
            zoomIndex = 1;
        }
    }

    public static boolean isAiming() {
        return aimingVehicle(class_310.method_1551()) != null;
    }

    public static boolean isAimingFor(VehicleEntity vehicle) {
        return vehicle != null && aimingVehicle(class_310.method_1551()) == vehicle;
    }

    public static void adjustZoom(int direction) {
        zoomIndex = OpticalZoom.step(zoomIndex, direction);
    }

    public static float magnification() {
        return OpticalZoom.magnification(zoomIndex);
    }

    public static float magnifiedFov(float baseFovDegrees) {
        return OpticalZoom.magnifiedFov(baseFovDegrees, zoomIndex);
    }

    /** Индекс первого вида без отдаления камеры (прицельного), иначе 0. */
    public static int sightViewIndex(Blueprint blueprint) {
        // Example: view distances 4, 0, 0 give index 1; if every distance is positive, the result
        // is 0, the same as with no views.
        if (blueprint == null || blueprint.views().isEmpty()) return 0;
        for (int i = 0; i < blueprint.views().size(); i++) {
            if (blueprint.views().get(i).dist() <= 0f) return i;
        }
        return 0;
    }

    private static VehicleEntity aimingVehicle(class_310 client) {
        // The button state is read straight from GLFW for the game window, so aiming follows the
        // physical right button rather than a key binding.
        if (client == null || client.field_1724 == null || client.field_1755 != null
                || GLFW.glfwGetMouseButton(client.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                    != GLFW.GLFW_PRESS) return null;
        if (!(client.field_1724.method_5854() instanceof SeatEntity seat) || seat.getSeatIndex() != 0) return null;
        VehicleEntity vehicle = seat.getParentVehicle();
        if (vehicle == null || vehicle.isEditing() || vehicle.isDestroyed()
                || vehicle.isAirClass() || vehicle.isSeaClass()) return null;
        onMount(vehicle.method_5628());
        return vehicle;
    }
}
