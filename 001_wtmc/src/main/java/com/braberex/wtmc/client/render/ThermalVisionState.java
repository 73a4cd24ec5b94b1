/*
 * Tracks the gunner's thermal-sight toggle on the client and drives the matching post-processing
 * shader. register binds the key and hooks tick to the end of every client tick. Each tick checks
 * that the player sits in seat 0 of a usable ground vehicle, resolves that vehicle's capability
 * from its blueprint, flips the request on key presses, and passes the result to setActive.
 * setActive installs or clears the shader and sets the active flag, which isActive and
 * shouldHighlight read while rendering. All state is static and shared.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.input.VehicleViewHandler;
import com.braberex.wtmc.client.mixin.GameRendererPostProcessorInvoker;
import com.braberex.wtmc.combat.ThermalVision;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Локальное состояние тепловизора наводчика.
 *
 * <p>Переключение идёт только по событиям нажатия клавиши, а не по её
 * удержанию. Возможность тепловизора берётся из чертежа машины, а
 * post-processing профиль выбирается по этой возможности.
 */
@Environment(EnvType.CLIENT)
public final class ThermalVisionState {
    private static class_304 toggleKey;
    /**
     * The player's wish for thermal vision; it is dropped whenever the vehicle changes, becomes
     * unusable or has no capability.
     */
    private static boolean requested;
    /**
     * True only after setActive has installed a thermal profile in this tick's outcome.
     */
    private static boolean active;
    /**
     * Entity id of the last vehicle tick handled; MIN_VALUE means none yet, so the first mount
     * always counts as a change.
     */
    private static int mountedVehicleId = Integer.MIN_VALUE;
    /**
     * Null when the player is not in a usable seat or the vehicle's blueprint gives no thermal
     * vision.
     */
    private static ThermalVision.Capability capability;

    private ThermalVisionState() {}

    public static void register() {
        toggleKey = new class_304("key.wtmc.toggle_thermal_vision",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_Y, VehicleViewHandler.CATEGORY);
        KeyBindingHelper.registerKeyBinding(toggleKey);
        ClientTickEvents.END_CLIENT_TICK.register(ThermalVisionState::tick);
    }

    public static boolean isActive() { return active; }
    public static ThermalVision.Capability capability() { return capability; }
    public static String toggleKeyLabel() {
        // Before register runs the key is null, so the default label Y is shown.
        return toggleKey == null ? "Y" : toggleKey.method_16007().getString();
    }

    public static ThermalVision.Capability capabilityFor(VehicleEntity vehicle) {
        if (vehicle == null) return null;
        return ThermalVision.resolve(vehicle.getBlueprint(), WTMCMod.partRegistry());
    }

    /**
     * Подсвечиваются живые сущности и машины в пределах дальности тепловизора,
     * кроме камеры, собственной машины и её пассажиров.
     */
    public static boolean shouldHighlight(class_1297 entity) {
        if (!active || capability == null || entity == null) return false;
        if (!(entity instanceof class_1309) && !(entity instanceof VehicleEntity)) return false;
        class_310 client = class_310.method_1551();
        class_1297 camera = client.method_1560();
        // The camera entity itself is never highlighted.
        if (camera == null || entity == camera) return false;
        VehicleEntity ownVehicle = mountedVehicle(client);
        if (entity == ownVehicle
                || (ownVehicle != null && ownVehicle.method_5821(entity))) return false;
        // Compares squared distance with the squared range, avoiding a square root: a 150 m range
        // accepts squared distances up to 22500.
        double max = capability.maxRangeM();
        return entity.method_5858(camera) <= max * max;
    }

    private static void tick(class_310 client) {
        // The loop takes every press queued since the last tick, so two quick presses in one tick
        // give one toggle instead of cancelling out.
        boolean toggle = false;
        while (toggleKey != null && toggleKey.method_1436()) toggle = true;

        VehicleEntity vehicle = mountedVehicle(client);
        // Leaving seat 0, or an edited, destroyed, air-class or sea-class vehicle, forces thermal
        // vision off and drops the request, so it does not come back by itself.
        if (vehicle == null || vehicle.isEditing() || vehicle.isDestroyed()
            || vehicle.isAirClass() || vehicle.isSeaClass()) {
            requested = false;
            capability = null;
            setActive(client, false, null);
            return;
        }
        // Moving to another vehicle resets the request, so thermal vision never carries over
        // between vehicles.
        if (vehicle.method_5628() != mountedVehicleId) {
            mountedVehicleId = vehicle.method_5628();
            requested = false;
        }
        // Resolved again every tick, so a blueprint change takes effect without remounting.
        capability = capabilityFor(vehicle);
        if (toggle) {
            // Pressing the key without a capability only shows the unavailable message and keeps
            // vision off.
            if (capability == null) {
                requested = false;
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43471("message.wtmc.thermal.unavailable"), true);
                }
            } else {
                requested = !requested;
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43469(requested
                            ? "message.wtmc.thermal.on"
                            : "message.wtmc.thermal.off", capability.generation()), true);
                }
            }
        }
        // Covers a capability that disappears on a tick without a key press.
        if (capability == null) requested = false;
        setActive(client, requested, capability);
    }

    private static VehicleEntity mountedVehicle(class_310 client) {
        if (client == null || client.field_1724 == null) return null;
        // Only seat index 0 counts; any other seat returns null.
        if (!(client.field_1724.method_5854() instanceof SeatEntity seat) || seat.getSeatIndex() != 0) return null;
        return seat.getParentVehicle();
    }

    private static void setActive(class_310 client, boolean enabled,
                                  ThermalVision.Capability newCapability) {
        class_2960 desired = enabled && newCapability != null
            ? class_2960.method_60655("wtmc", newCapability.profileId()) : null;
        class_2960 current = client.field_1773.method_62906();
        if (desired != null) {
            // The post-processor is set only when it differs, so the same profile is not reapplied
            // every tick.
            if (!desired.equals(current)) {
                ((GameRendererPostProcessorInvoker) client.field_1773).wtmc$setPostProcessor(desired);
            }
            active = true;
            return;
        }
        // Only a thermal profile from this mod is cleared; any other active shader is left in
        // place.
        if (isWtmcThermal(current)) client.field_1773.method_62905();
        active = false;
    }

    private static boolean isWtmcThermal(class_2960 id) {
        return id != null && "wtmc".equals(id.method_12836())
            && id.method_12832().startsWith("thermal_gen");
    }
}
