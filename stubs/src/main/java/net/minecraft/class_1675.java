// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ProjectileUtil (intermediary class_1675). */
public class class_1675 {
    public class_1675() { }
    public static class_3966 method_18075(class_1297 a0, class_243 a1, class_243 a2, class_238 a3, Predicate<class_1297> a4, double a5) { return null; } // raycast
}
