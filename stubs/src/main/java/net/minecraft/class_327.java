// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TextRenderer (intermediary class_327). */
public class class_327 {
    public int field_2000; // fontHeight
    public class_327() { }
    public int method_1727(String a0) { return 0; } // getWidth
    public String method_27523(String a0, int a1) { return null; } // trimToWidth
    public int method_27525(class_5348 a0) { return 0; } // getWidth
}
