// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): the registries commands may read. */
public class class_7157 {
}
