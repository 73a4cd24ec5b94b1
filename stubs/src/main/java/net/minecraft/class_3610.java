// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's FluidState (intermediary class_3610). */
public class class_3610 {
    public class_3610() { }
    public float method_15763(class_1922 a0, class_2338 a1) { return 0f; } // getHeight
    public boolean method_15769() { return false; } // isEmpty
}
