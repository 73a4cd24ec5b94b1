// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's SoundEvents (intermediary class_3417): the vanilla sounds the mod plays. Their vanilla
 * names are not known here, so each id names its field.
 */
public final class class_3417 {
    public static final class_3414 field_14559 = of("field_14559");
    public static final class_3414 field_14702 = of("field_14702");
    public static final class_3414 field_14940 = of("field_14940");
    public static final class_3414 field_14959 = of("field_14959");
    public static final class_3414 field_15102 = of("field_15102");
    public static final class_3414 field_15151 = of("field_15151");

    private class_3417() {
    }

    private static class_3414 of(String path) {
        return class_3414.method_47908(class_2960.method_60655("minecraft", path));
    }
}
