// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ItemConvertible (intermediary class_1935): anything that names an item. */
public interface class_1935 {
    class_1792 method_8389();
}
