/*
 * Declares and registers three item component types under the wtmc namespace: the blueprint share
 * code as a string, and the caliber as a double and the shell name as a string, both for shell
 * stacks. The static fields stay null until register runs, so register must be called before any
 * item code reads or writes these components.
 */
package com.braberex.wtmc.item;

import com.mojang.serialization.Codec;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9331;

/**
 * WTMC のカスタムデータコンポーネント (アイテムの DataComponent 用)。
 */
public final class WTMCComponents {

    /** 設計図アイテムが保持する設計図のシェアコード。 */
    public static class_9331<String> BLUEPRINT_CODE;

    /** 弾薬アイテムの口径 (mm)。 */
    public static class_9331<Double> SHELL_CALIBER;

    /** 弾薬アイテムの弾種名。 */
    public static class_9331<String> SHELL_NAME;

    private WTMCComponents() {}

    /**
     * Each type gets a codec matching its value type, string or double, and is registered as
     * wtmc:blueprint_code, wtmc:shell_caliber or wtmc:shell_name.
     */
    public static void register() {
        BLUEPRINT_CODE = class_2378.method_10230(
                class_7923.field_49658,
                id("blueprint_code"),
                class_9331.<String>method_57873()
                        .method_57881(Codec.STRING)
                        .method_57880());
        SHELL_CALIBER = class_2378.method_10230(
                class_7923.field_49658,
                id("shell_caliber"),
                class_9331.<Double>method_57873()
                        .method_57881(Codec.DOUBLE)
                        .method_57880());
        SHELL_NAME = class_2378.method_10230(
                class_7923.field_49658,
                id("shell_name"),
                class_9331.<String>method_57873()
                        .method_57881(Codec.STRING)
                        .method_57880());
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("wtmc", path);
    }
}
