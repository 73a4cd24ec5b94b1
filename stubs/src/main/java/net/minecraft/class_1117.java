// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TickableSoundInstance (intermediary class_1117). */
public interface class_1117 extends class_1113 {
    default boolean method_4793() { return false; } // isDone
    default void method_16896() { } // tick
}
