// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's MapColor (intermediary class_3620). */
public class class_3620 {
    public static class_3620 field_16023; // STONE_GRAY
    public class_3620() { }
}
