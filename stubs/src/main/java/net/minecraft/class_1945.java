// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ModifiableWorld (intermediary class_1945): changes blocks and adds entities. */
public interface class_1945 {
    boolean method_8649(class_1297 entity); // spawnEntity

    boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker); // breakBlock

    boolean method_8652(class_2338 pos, class_2680 state, int flags); // setBlockState
}
