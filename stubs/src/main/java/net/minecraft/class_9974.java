// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's VertexRendering (intermediary class_9974). */
public class class_9974 {
    public class_9974() { }
    public static void method_62296(class_4587 a0, class_4588 a1, class_265 a2, double a3, double a4, double a5, int a6, float a7) { } // drawOutline
}
