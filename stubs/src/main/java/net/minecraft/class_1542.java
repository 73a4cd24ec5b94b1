// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ItemEntity (intermediary class_1542): an item stack lying in the world. */
public class class_1542 {
    private final class_1799 stack;

    public class_1542(class_1799 stack) {
        this.stack = stack;
    }

    public class_1799 stack() {
        return stack;
    }
}
