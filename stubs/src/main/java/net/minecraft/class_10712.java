// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TooltipDisplayComponent (intermediary class_10712): which tooltip parts are shown (all here). */
public class class_10712 {
}
