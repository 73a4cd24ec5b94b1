package com.braberex.wtmc.client.input;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.client.render.VehicleSightState;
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

import org.lwjgl.glfw.GLFW;

/**
 * Client-side vehicle keys:
 *
 * <ul>
 *   <li>{@link #SWITCH_VIEW} ({@code P}) — cycles through the mounted vehicle's blueprint views.</li>
 *   <li>{@link #FIRE_SMOKE}  ({@code G}) — sends a {@link SmokePayload} (seat 0 only).</li>
 *   <li>{@link #TOGGLE_GEAR} ({@code B}) — sends a {@link GearTogglePayload} (seat 0 only).</li>
 * </ul>
 *
 * <p>Presses are drained every tick so they don't queue up; they only take effect while
 * the player sits in a vehicle that is not being edited.
 */
@Environment(EnvType.CLIENT)
public final class VehicleViewHandler {
    private VehicleViewHandler() {}

    /** "wtmc vehicle controls" keybinding category. */
    public static final class_304.class_11900 CATEGORY =
        class_304.class_11900.method_74698(class_2960.method_60655("wtmc", "vehicle_controls"));

    /** "Cycle vehicle view" — default {@code P}. */
    public static class_304 SWITCH_VIEW;

    /** "Fire smoke" — default {@code G}. */
    public static class_304 FIRE_SMOKE;

    /** "Toggle landing gear" — default {@code B}. */
    public static class_304 TOGGLE_GEAR;

    public static void register() {
        SWITCH_VIEW = new class_304("key.wtmc.switch_view", class_3675.class_307.field_1668, GLFW.GLFW_KEY_P, CATEGORY);
        KeyBindingHelper.registerKeyBinding(SWITCH_VIEW);
        FIRE_SMOKE = new class_304("key.wtmc.fire_smoke", class_3675.class_307.field_1668, GLFW.GLFW_KEY_G, CATEGORY);
        KeyBindingHelper.registerKeyBinding(FIRE_SMOKE);
        TOGGLE_GEAR = new class_304("key.wtmc.toggle_gear", class_3675.class_307.field_1668, GLFW.GLFW_KEY_B, CATEGORY);
        KeyBindingHelper.registerKeyBinding(TOGGLE_GEAR);
        // Presses are handled at tick end, while VehicleAimHandler runs at tick start.
        ClientTickEvents.END_CLIENT_TICK.register(VehicleViewHandler::onTick);
    }

    private static void onTick(class_310 client) {
        class_746 player = client.field_1724;

        // Drain pending key presses up front so a press made this frame is
        // consumed regardless of branch.
        boolean pressed = false;
        // The bindings stay null until register runs, so a tick before that drains nothing.
        if (SWITCH_VIEW != null) {
            while (SWITCH_VIEW.method_1436()) pressed = true;
        }
        boolean smokePressed = false;
        if (FIRE_SMOKE != null) {
            while (FIRE_SMOKE.method_1436()) smokePressed = true;
        }
        boolean gearPressed = false;
        if (TOGGLE_GEAR != null) {
            while (TOGGLE_GEAR.method_1436()) gearPressed = true;
        }
        // Presses made while not seated, or while the vehicle is being edited, are already drained
        // above and are lost.
        VehicleEntity vehicle = (player == null
            || !(player.method_5854() instanceof SeatEntity s))
            ? null : s.getParentVehicle();
        if (vehicle == null) return;
        if (vehicle.isEditing()) return;
        // Smoke and gear need seat 0, but view cycling works from any seat.
        if (smokePressed && isSeatZero(player)) {
            ClientPlayNetworking.send(new SmokePayload());
        }
        if (gearPressed && isSeatZero(player)) {
            ClientPlayNetworking.send(new GearTogglePayload());
        }
        // Called every tick while mounted and not editing, not only when the player first mounts.
        WT_ViewState.onMount(vehicle.method_5628());
        VehicleSightState.onMount(vehicle.method_5628());

        if (pressed) {
            Blueprint bp = vehicle.getBlueprint();
            int count = bp == null ? 0 : bp.views().size();
            // A vehicle without a blueprint or without views ignores the press.
            if (count > 0) {
                WT_ViewState.cycle(count);
            }
        }
    }

    /** Whether the player sits in seat 0 of a vehicle. */
    private static boolean isSeatZero(class_746 player) {
        return player.method_5854() instanceof SeatEntity s && s.getSeatIndex() == 0;
    }
}
