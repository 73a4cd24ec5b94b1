// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's RenderLayers (intermediary class_12249). */
public class class_12249 {
    public static class_1921 field_64042; // LINES
    public class_12249() { }
    public static class_1921 method_75982(class_2960 a0) { return null; } // ?
    public static class_1921 method_75994(class_2960 a0) { return null; } // ?
    public static class_1921 method_76000(class_2960 a0) { return null; } // ?
}
