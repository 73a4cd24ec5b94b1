// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Random (intermediary class_5819). */
public interface class_5819 {
    static class_5819 method_43047() { return null; } // create
    default float method_43057() { return 0f; } // nextFloat
    default double method_43058() { return 0.0; } // nextDouble
}
