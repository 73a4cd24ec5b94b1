// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's SoundCategory (intermediary class_3419): the volume slider a sound belongs to. */
public enum class_3419 {
    field_15248, // PLAYERS
    field_15254  // NEUTRAL
}
