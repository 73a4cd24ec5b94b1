// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Inventory (intermediary class_1263). */
public interface class_1263 {
    default class_1799 method_5438(int a0) { return null; } // getStack
    default int method_5439() { return 0; } // size
}
