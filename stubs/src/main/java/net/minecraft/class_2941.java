// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TrackedDataHandler (intermediary class_2941): the kind of a tracked value. */
public record class_2941<T>(String name) {
}
