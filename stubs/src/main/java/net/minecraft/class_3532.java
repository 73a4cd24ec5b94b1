// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's MathHelper (intermediary class_3532). */
public class class_3532 {
    public class_3532() { }
    public static double method_15338(double a0) { return 0.0; } // wrapDegrees
    public static int method_15340(int a0, int a1, int a2) { return 0; } // clamp
    public static double method_15350(double a0, double a1, double a2) { return 0.0; } // clamp
    public static float method_15363(float a0, float a1, float a2) { return 0f; } // clamp
    public static float method_15393(float a0) { return 0f; } // wrapDegrees
}
