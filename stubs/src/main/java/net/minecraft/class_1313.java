// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's MovementType (intermediary class_1313). */
public enum class_1313 {
    field_6308 // SELF
}
