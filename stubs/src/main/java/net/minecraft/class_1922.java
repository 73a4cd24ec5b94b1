// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's BlockView (intermediary class_1922). */
public interface class_1922 {
    default class_3610 method_8316(class_2338 a0) { return null; } // getFluidState
    default class_2680 method_8320(class_2338 a0) { return null; } // getBlockState
    default class_3965 method_17742(class_3959 a0) { return null; } // raycast
}
