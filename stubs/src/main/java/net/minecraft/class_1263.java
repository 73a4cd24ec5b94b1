// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Inventory (intermediary class_1263): numbered slots of item stacks. */
public interface class_1263 {
    class_1799 method_5438(int slot); // getStack

    int method_5439(); // size
}
