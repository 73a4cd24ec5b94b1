// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's VoxelShapes (intermediary class_259). */
public class class_259 {
    public class_259() { }
    public static class_265 method_1081(double a0, double a1, double a2, double a3, double a4, double a5) { return new class_265(List.of(new class_238(a0, a1, a2, a3, a4, a5))); } // cuboid
}
