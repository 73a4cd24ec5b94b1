package com.braberex.wtmc.client.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Keybindings for aircraft pilots, grouped in their own
 * "aircraft_controls" category on the controls screen.
 *
 * <p>W increases throttle (or collective on a heli), S decreases it, and
 * A/D strafe. The mouse drives pitch / bank.
 */
@Environment(EnvType.CLIENT)
public final class AirKeyBindings {

    public static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(
        class_2960.method_60655("wtmc", "aircraft_controls"));

    /** W — throttle up (plane) / collective up (heli). */
    public static class_304 UP;
    /** S — throttle down (plane) / collective down (heli). */
    public static class_304 DOWN;
    /** A — strafe left. */
    public static class_304 LEFT;
    /** D — strafe right. */
    public static class_304 RIGHT;
    /** Left Alt held = free-look (camera detaches, stick centres). */
    public static class_304 FREE_LOOK;
    /** H — heli hover toggle. */
    public static class_304 HOVER_TOGGLE;

    /**
     * Holder for static bindings only.
     */
    private AirKeyBindings() {}

    /**
     * Must run before AirDriveHandler reads UP, DOWN, LEFT, RIGHT or FREE_LOOK, because those
     * fields stay null until then and are read without checks. Each call creates and registers a
     * new set, so call it once.
     */
    public static void register() {
        UP = new class_304("key.wtmc.air_up",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_W, CATEGORY);
        KeyBindingHelper.registerKeyBinding(UP);

        DOWN = new class_304("key.wtmc.air_down",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_S, CATEGORY);
        KeyBindingHelper.registerKeyBinding(DOWN);

        LEFT = new class_304("key.wtmc.air_left",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_A, CATEGORY);
        KeyBindingHelper.registerKeyBinding(LEFT);

        RIGHT = new class_304("key.wtmc.air_right",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_D, CATEGORY);
        KeyBindingHelper.registerKeyBinding(RIGHT);

        // The default is a modifier key, so it can be held together with W/S/A/D.
        FREE_LOOK = new class_304("key.wtmc.air_free_look",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_LEFT_ALT, CATEGORY);
        KeyBindingHelper.registerKeyBinding(FREE_LOOK);

        HOVER_TOGGLE = new class_304("key.wtmc.air_hover_toggle",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, CATEGORY);
        KeyBindingHelper.registerKeyBinding(HOVER_TOGGLE);
    }
}
