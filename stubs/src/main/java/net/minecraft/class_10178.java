// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's TaskExecutor (intermediary class_10178): runs tasks on its thread. */
public interface class_10178 {
    void method_63588(Runnable task); // send
}
