// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Formatting (intermediary class_124). */
public enum class_124 {
    field_1054, field_1060, field_1061, field_1063, field_1075, field_1078, field_1080;
}
