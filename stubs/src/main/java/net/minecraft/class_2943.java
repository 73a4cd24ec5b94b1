// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TrackedDataHandlerRegistry (intermediary class_2943): the kinds of tracked values. */
public final class class_2943 {
    public static final class_2941<Byte> field_13319 = new class_2941<>("byte");
    public static final class_2941<Float> field_13320 = new class_2941<>("float");
    public static final class_2941<Boolean> field_13323 = new class_2941<>("boolean");
    public static final class_2941<String> field_13326 = new class_2941<>("string");
    public static final class_2941<Integer> field_13327 = new class_2941<>("int");

    private class_2943() {
    }
}
