/*
 * Registers four vehicle key bindings in one category, then at the end of each client tick drains
 * their queued presses. Smoke and landing-gear presses reach the server only from seat 0, and a
 * view-switch press cycles the mounted vehicle's blueprint views. Presses are drained before any
 * early return, so presses made while unseated or editing are discarded rather than carried into
 * later ticks.
 */
package com.braberex.wtmc.client.input;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.render.WT_ViewState;
import com.braberex.wtmc.networking.GearTogglePayload;
import com.braberex.wtmc.networking.SmokePayload;
import com.braberex.wtmc.vehicle.SeatEntity;
import com.braberex.wtmc.vehicle.VehicleEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_746;

/**
 * Client-side vehicle controls: view cycling plus machine-gun, smoke and
 * landing-gear binds, declared in a 'wtmc' key category.
 * MG fire is read by {@link VehicleAimHandler}; smoke launch rides {@link SmokePayload}.
 */
@Environment(EnvType.CLIENT)
public final class VehicleViewHandler {

    public static final class_304.class_11900 CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("wtmc", "vehicle_controls"));

    /**
     * These stay null until register() runs; onTick null-checks each one before draining it.
     */
    public static class_304 SWITCH_VIEW;
    /**
     * VehicleAimHandler reads this each tick with its own null check, so before registration the
     * machine gun counts as not held.
     */
    public static class_304 FIRE_MG;
    public static class_304 FIRE_SMOKE;
    public static class_304 TOGGLE_GEAR;

    private VehicleViewHandler() {}

    public static void register() {
        SWITCH_VIEW = new class_304("key.wtmc.switch_view", class_3675.class_307.field_1668, 80, CATEGORY);
        KeyBindingHelper.registerKeyBinding(SWITCH_VIEW);
        FIRE_MG = new class_304("key.wtmc.fire_mg", class_3675.class_307.field_1672, 1, CATEGORY);
        KeyBindingHelper.registerKeyBinding(FIRE_MG);
        FIRE_SMOKE = new class_304("key.wtmc.fire_smoke", class_3675.class_307.field_1668, 71, CATEGORY);
        KeyBindingHelper.registerKeyBinding(FIRE_SMOKE);
        TOGGLE_GEAR = new class_304("key.wtmc.toggle_gear", class_3675.class_307.field_1668, 66, CATEGORY);
        KeyBindingHelper.registerKeyBinding(TOGGLE_GEAR);
        // Registered on the tick end, whereas VehicleAimHandler and VehicleDriveHandler hook the
        // tick start.
        ClientTickEvents.END_CLIENT_TICK.register(VehicleViewHandler::onTick);
    }

    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;
        boolean pressed = false;
        // Several queued presses in one tick collapse into a single true, so at most one view
        // cycle happens per tick.
        if (SWITCH_VIEW != null) while (SWITCH_VIEW.method_1436()) pressed = true;
        boolean smokePressed = false;
        if (FIRE_SMOKE != null) while (FIRE_SMOKE.method_1436()) smokePressed = true;
        boolean gearPressed = false;
        if (TOGGLE_GEAR != null) while (TOGGLE_GEAR.method_1436()) gearPressed = true;

        if (player == null || !(player.method_5854() instanceof SeatEntity seat)) return;
        VehicleEntity vehicle = seat.getParentVehicle();
        // While editing, no smoke, gear or view action happens and WT_ViewState.onMount is skipped
        // too.
        if (vehicle == null || vehicle.isEditing()) return;

        // Smoke launch, driver seat only.
        if (smokePressed && seat.getSeatIndex() == 0) {
            ClientPlayNetworking.send(new SmokePayload());
        }
        // Landing-gear toggle, driver seat only.
        if (gearPressed && seat.getSeatIndex() == 0) {
            ClientPlayNetworking.send(new GearTogglePayload());
        }

        // Called every seated tick, press or not, with the vehicle's method_5628 value.
        WT_ViewState.onMount(vehicle.method_5628());
        if (!pressed) return;
        Blueprint bp = vehicle.getBlueprint();
        int count = bp == null ? 0 : bp.views().size();
        // With no blueprint or an empty view list the press is dropped here, so cycle never
        // receives a count of zero.
        if (count <= 0) return;
        WT_ViewState.cycle(count);
    }
}
