// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TrackedData (intermediary class_2940): one synced value slot of an entity class. */
public record class_2940<T>(int id, class_2941<T> handler) {
}
