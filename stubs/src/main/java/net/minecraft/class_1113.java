// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's SoundInstance (intermediary class_1113): one sound to be played, named by its id. */
public interface class_1113 {
    class_2960 method_4775(); // getId

    /** How the sound fades with distance. */
    enum class_1114 {
        field_5476; // LINEAR
    }
}
