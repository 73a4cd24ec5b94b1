// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Box (intermediary class_238). */
public class class_238 {
    public double field_1320; // maxX
    public double field_1321; // minZ
    public double field_1322; // minY
    public double field_1323; // minX
    public double field_1324; // maxZ
    public double field_1325; // maxY
    public class_238(double a0, double a1, double a2, double a3, double a4, double a5) { }
    public class_238(class_243 a0, class_243 a1) { }
    public class_238(class_2338 a0) { }
    public boolean method_994(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325 && field_1325 > o.field_1322
                && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }
    public class_238 method_989(double a0, double a1, double a2) { return null; } // offset
    public class_238 method_991(class_238 a0) { return null; } // union
    public Optional method_992(class_243 a0, class_243 a1) { return null; } // raycast
    public class_238 method_1009(double a0, double a1, double a2) { return null; } // expand
    public class_238 method_1014(double a0) { return null; } // expand
    public static class_238 method_30048(class_243 a0, double a1, double a2, double a3) { return null; } // of
}
