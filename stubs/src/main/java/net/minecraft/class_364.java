// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Element (intermediary class_364). */
public interface class_364 {
    default boolean method_25401(double a0, double a1, double a2, double a3) { return false; } // mouseScrolled
    default boolean method_25402(class_11909 a0, boolean a1) { return false; } // mouseClicked
    default boolean method_25405(double a0, double a1) { return false; } // isMouseOver
}
