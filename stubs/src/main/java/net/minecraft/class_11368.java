// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ReadView (intermediary class_11368). */
public interface class_11368 {
    default float method_71423(String a0, float a1) { return 0f; } // getFloat
    default int method_71424(String a0, int a1) { return 0; } // getInt
    default String method_71428(String a0, String a1) { return null; } // getString
    default boolean method_71433(String a0, boolean a1) { return false; } // getBoolean
}
