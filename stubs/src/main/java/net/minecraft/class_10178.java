// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TaskExecutor (intermediary class_10178). */
public interface class_10178 {
    default void method_63588(Runnable a0) { } // send
}
