// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's NarrationPart (intermediary class_6381). */
public enum class_6381 {
    ;
    public static class_6381 field_33788; // ?
}
