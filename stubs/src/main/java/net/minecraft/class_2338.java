// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's BlockPos (intermediary class_2338). */
public class class_2338 extends class_2382 {
    public class_2338() { }
    public static Iterable<class_2338> method_10094(int a0, int a1, int a2, int a3, int a4, int a5) { return null; } // iterate
    public class_2338.class_2339 method_25503() { return null; } // mutableCopy
    public static class_2338 method_49638(class_2374 a0) { return null; } // ofFloored
  public static class class_2339 extends class_2338 {
        public class_2339() { }
        public class_2338.class_2339 method_10103(int a0, int a1, int a2) { return null; } // set
        public class_2338.class_2339 method_33098(int a0) { return null; } // setY
    }
}
