// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Position (intermediary class_2374). */
public interface class_2374 {
    double method_10216();

    double method_10214();

    double method_10215();
}
