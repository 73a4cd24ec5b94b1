// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Click (intermediary class_11909): where a mouse button was pressed, and which one. */
public record class_11909(double comp_4798, double comp_4799, int button) { // x, y, button
}
