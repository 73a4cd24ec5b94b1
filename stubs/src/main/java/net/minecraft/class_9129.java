// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's RegistryByteBuf (intermediary class_9129): the play connection's buffer. */
public class class_9129 extends class_2540 {
}
