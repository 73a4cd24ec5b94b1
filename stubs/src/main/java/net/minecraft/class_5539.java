// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's HeightLimitView (intermediary class_5539). */
public interface class_5539 {
    int method_31607(); // getBottomY
}
