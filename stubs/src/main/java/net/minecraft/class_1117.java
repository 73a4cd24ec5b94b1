// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TickableSoundInstance (intermediary class_1117): a sound updated each tick until done. */
public interface class_1117 extends class_1113 {
    boolean method_4793(); // isDone

    void method_16896(); // tick
}
