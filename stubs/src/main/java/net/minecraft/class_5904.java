// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TitleS2CPacket (intermediary class_5904): shows a title on the client's screen. */
public record class_5904(class_2561 text) implements class_2596 {
}
