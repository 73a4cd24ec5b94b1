// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TooltipType (intermediary class_1836): how much a tooltip shows. */
public interface class_1836 {
    class_1836 field_41070 = new class_1836() { // BASIC
    };
}
