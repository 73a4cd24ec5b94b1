// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Drawable (intermediary class_4068). */
public interface class_4068 {
    default void method_25394(class_332 a0, int a1, int a2, float a3) { } // render
}
