// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): the vanilla item components the mod sets. */
public final class class_9334 {
    public static final class_9331<class_2561> field_49631 = register("custom_name"); // CUSTOM_NAME
    public static final class_9331<class_2960> field_54199 = register("item_model"); // ITEM_MODEL

    private class_9334() {
    }

    private static <T> class_9331<T> register(String path) {
        return class_2378.method_10230(class_7923.field_49658, class_2960.method_60655("minecraft", path),
                class_9331.<T>method_57873().method_57880());
    }
}
