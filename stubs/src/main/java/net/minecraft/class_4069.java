// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ParentElement (intermediary class_4069). */
public interface class_4069 extends class_364 {
    default class_364 method_25399() { return null; } // getFocused
}
