// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Mouse (intermediary class_312). */
public class class_312 {
    public class_312() { }
    public void method_1598(long a0, double a1, double a2) { } // onMouseScroll
}
