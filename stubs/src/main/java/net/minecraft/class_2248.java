// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Block (intermediary class_2248). */
public class class_2248 extends class_4970 {
    public class_2248(class_4970.class_2251 a0) { }
    public float method_9520() { return 0f; } // getBlastResistance
    public class_2680 method_9564() { return null; } // getDefaultState
}
