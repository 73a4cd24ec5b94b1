// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's WriteView (intermediary class_11372). */
public interface class_11372 {
    default void method_71464(String a0, float a1) { } // putFloat
    default void method_71465(String a0, int a1) { } // putInt
    default void method_71469(String a0, String a1) { } // putString
    default void method_71472(String a0, boolean a1) { } // putBoolean
}
