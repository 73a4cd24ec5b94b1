// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

/** Stand-in for Minecraft's Style (intermediary class_2583): colour, italic and formatting of a text. */
public record class_2583(Integer color, Boolean italic, Set<class_124> formatting) {
    public static final class_2583 field_24360 = new class_2583(null, null, Set.of());

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, italic, formatting);
    }

    public class_2583 method_36139(int color) {
        return new class_2583(color, italic, formatting);
    }

    public class_2583 withFormatting(class_124 value) {
        Set<class_124> set = formatting.isEmpty() ? EnumSet.noneOf(class_124.class) : EnumSet.copyOf(formatting);
        set.add(value);
        return new class_2583(color, italic, Set.copyOf(set));
    }
}
