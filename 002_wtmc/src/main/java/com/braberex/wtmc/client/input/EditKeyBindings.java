package com.braberex.wtmc.client.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side keybindings for vehicle edit mode and seated vehicle actions,
 * grouped in the "edit_controls" category. Registered once via
 * {@link #register()}.
 */
@Environment(EnvType.CLIENT)
public final class EditKeyBindings {

    /**
     * Every binding below is registered under this category.
     */
    public static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(
        class_2960.method_60655("wtmc", "edit_controls"));

    /** Z — pop the most-recent placed part. */
    public static class_304 UNDO;
    /** G — open the part catalog. */
    public static class_304 CATALOG;
    /** R — switch shell type. */
    public static class_304 SWITCH_SHELL;
    /** X — extinguish fire. */
    public static class_304 EXTINGUISH;

    /**
     * The default is V, assigned in register.
     */
    public static class_304 REPAIR;

    /** Hold while editing to render every part as an axis-box outline. */
    public static class_304 XRAY;

    /**
     * The default is C.
     */
    public static class_304 BOMB_RELEASE;
    /** F — target lock. */
    public static class_304 LOCK;

    /**
     * The default is N.
     */
    public static class_304 NODE_ADJUST_TOGGLE;
    /** I / K — move the focused node along Z. */
    public static class_304 NODE_MOVE_Z_PLUS;
    public static class_304 NODE_MOVE_Z_MINUS;
    /** J / L — move the focused node along X. */
    public static class_304 NODE_MOVE_X_MINUS;
    /**
     * The X pair runs minus-then-plus (J minus, L plus), the reverse of the Z and Y pairs.
     */
    public static class_304 NODE_MOVE_X_PLUS;

    /** U / O — move the focused node along Y. */
    public static class_304 NODE_MOVE_Y_PLUS;
    /**
     * Paired with NODE_MOVE_Y_PLUS: U is plus and O is minus.
     */
    public static class_304 NODE_MOVE_Y_MINUS;

    private EditKeyBindings() {}

    /**
     * Register every keybinding with Fabric's KeyBindingHelper. All defaults
     * are keyboard keys and can be remapped in the controls screen.
     */
    public static void register() {
        // Until this runs, every field is null. Each call builds and registers new objects, so
        // call it only once. None of these defaults overlaps the aircraft set (W, S, A, D, Left
        // Alt, H).
        UNDO = new class_304(
            "key.wtmc.undo",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_Z,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(UNDO);

        CATALOG = new class_304(
            "key.wtmc.catalog",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_G,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(CATALOG);

        SWITCH_SHELL = new class_304(
            "key.wtmc.switch_shell",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_R,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(SWITCH_SHELL);

        EXTINGUISH = new class_304(
            "key.wtmc.extinguish",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_X,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(EXTINGUISH);

        // V = vehicle repair.
        REPAIR = new class_304(
            "key.wtmc.repair",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_V,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(REPAIR);

        // B = hold while editing for the X-ray axis-box view.
        XRAY = new class_304(
            "key.wtmc.xray",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_B,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(XRAY);

        BOMB_RELEASE = new class_304(
            "key.wtmc.bomb_release",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_C,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(BOMB_RELEASE);

        LOCK = new class_304(
            "key.wtmc.lock",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_F,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(LOCK);

        NODE_ADJUST_TOGGLE = new class_304(
            "key.wtmc.node_adjust_toggle",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_N,
            CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_ADJUST_TOGGLE);

        NODE_MOVE_Z_PLUS = new class_304("key.wtmc.node_move_z_plus",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_I, CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_MOVE_Z_PLUS);

        NODE_MOVE_Z_MINUS = new class_304("key.wtmc.node_move_z_minus",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_K, CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_MOVE_Z_MINUS);

        NODE_MOVE_X_MINUS = new class_304("key.wtmc.node_move_x_minus",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_J, CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_MOVE_X_MINUS);

        NODE_MOVE_X_PLUS = new class_304("key.wtmc.node_move_x_plus",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_L, CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_MOVE_X_PLUS);

        NODE_MOVE_Y_PLUS = new class_304("key.wtmc.node_move_y_plus",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_U, CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_MOVE_Y_PLUS);

        NODE_MOVE_Y_MINUS = new class_304("key.wtmc.node_move_y_minus",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_O, CATEGORY);
        KeyBindingHelper.registerKeyBinding(NODE_MOVE_Y_MINUS);
    }
}
