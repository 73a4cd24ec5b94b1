// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ModifiableWorld (intermediary class_1945). */
public interface class_1945 {
    default boolean method_8649(class_1297 a0) { return false; } // spawnEntity
    default boolean method_8651(class_2338 a0, boolean a1, class_1297 a2) { return false; } // breakBlock
    default boolean method_8652(class_2338 a0, class_2680 a1, int a2) { return false; } // setBlockState
}
