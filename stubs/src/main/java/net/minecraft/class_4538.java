// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's WorldView (intermediary class_4538). */
public interface class_4538 extends class_1922, class_5539 {
    boolean method_8608(); // isClient
}
