// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's PlayerAbilities (intermediary class_1656). */
public class class_1656 {
    public boolean field_7477; // creativeMode
}
