// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Vec3d (intermediary class_243). */
public class class_243 implements class_2374 {
    public double field_1350; // z
    public double field_1351; // y
    public double field_1352; // x
    public class_243(double a0, double a1, double a2) { }
    public class_243(org.joml.Vector3f a0) { }
    public class_243(class_2382 a0) { }
    public double method_10216() { return field_1352; }
    public double method_10214() { return field_1351; }
    public double method_10215() { return field_1350; }
    public class_243 method_1019(class_243 a0) { return null; } // add
    public class_243 method_1020(class_243 a0) { return null; } // subtract
    public class_243 method_1021(double a0) { return null; } // multiply
    public double method_1022(class_243 a0) { return 0.0; } // distanceTo
    public double method_1025(class_243 a0) { return 0.0; } // squaredDistanceTo
    public double method_1026(class_243 a0) { return 0.0; } // dotProduct
    public double method_1027() { return 0.0; } // lengthSquared
    public class_243 method_1029() { return null; } // normalize
    public class_243 method_1031(double a0, double a1, double a2) { return null; } // add
    public class_243 method_1036(class_243 a0) { return null; } // crossProduct
    public static class_243 method_24953(class_2382 a0) { return null; } // ofCenter
}
