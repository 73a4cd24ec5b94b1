// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's copies of the entities and its own
 * player, ticked by the client; the blocks, time and entity list are the host's World (the blocks read the server's).
 */
public class class_638 extends class_1937 {
}
