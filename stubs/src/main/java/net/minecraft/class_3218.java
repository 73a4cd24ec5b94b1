// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ServerWorld (intermediary class_3218). */
public class class_3218 extends class_1937 {
    public class_3218() { }
    public <T extends class_2394> int method_65096(T a0, double a1, double a2, double a3, int a4, double a5, double a6, double a7, double a8) { return 0; } // spawnParticles <T extends class_2394>
    public class_1297 method_66347(java.util.UUID a0) { return null; } // getEntity
}
