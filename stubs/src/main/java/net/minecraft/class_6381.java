// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's NarrationPart (intermediary class_6381): what a piece of narration tells. */
public enum class_6381 {
    field_33788 // TITLE: the widget's name
}
