// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Blocks (intermediary class_2246). */
public class class_2246 {
    public static class_2248 field_10124; // AIR
    public static class_2248 field_10340; // STONE
    public class_2246() { }
}
