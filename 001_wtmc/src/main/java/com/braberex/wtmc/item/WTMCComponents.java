/*
 * Holds the item data component types WTMC stacks carry: a blueprint code, a shell caliber and
 * name, and a missile part id. The static fields stay null until register() runs, so it has to be
 * called once before any stack reads or writes them.
 */
package com.braberex.wtmc.item;

import com.mojang.serialization.Codec;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9331;

/** Item data components used by WTMC items. */
public final class WTMCComponents {
    public static class_9331<String> BLUEPRINT_CODE;
    public static class_9331<Double> SHELL_CALIBER;
    public static class_9331<String> SHELL_NAME;
    public static class_9331<String> MISSILE_PART_ID;

    private WTMCComponents() {
    }

    /**
     * Each type is registered under the wtmc namespace with a string or double codec, so its value
     * is serialised with the stack.
     */
    public static void register() {
        BLUEPRINT_CODE = class_2378.method_10230(class_7923.field_49658,
                id("blueprint_code"), class_9331.<String>method_57873()
                        .method_57881(Codec.STRING).method_57880());
        SHELL_CALIBER = class_2378.method_10230(class_7923.field_49658,
                id("shell_caliber"), class_9331.<Double>method_57873()
                        .method_57881(Codec.DOUBLE).method_57880());
        SHELL_NAME = class_2378.method_10230(class_7923.field_49658,
                id("shell_name"), class_9331.<String>method_57873()
                        .method_57881(Codec.STRING).method_57880());
        MISSILE_PART_ID = class_2378.method_10230(class_7923.field_49658,
                id("missile_part_id"), class_9331.<String>method_57873()
                        .method_57881(Codec.STRING).method_57880());
    }

    private static class_2960 id(String p) {
        return class_2960.method_60655("wtmc", p);
    }
}
