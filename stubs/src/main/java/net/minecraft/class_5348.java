// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's StringVisitable (intermediary class_5348): text that can be read as a string. */
public interface class_5348 {
    String getString();
}
