// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's SpawnGroup (intermediary class_1311). */
public enum class_1311 {
    field_17715 // MISC
}
