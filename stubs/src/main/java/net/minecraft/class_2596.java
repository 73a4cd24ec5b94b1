// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Packet (intermediary class_2596): something sent to a player's client. */
public interface class_2596 {
}
