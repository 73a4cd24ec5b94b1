// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's DamageSources (intermediary class_8109). */
public class class_8109 {
    public class_8109() { }
    public class_1282 method_48812(class_1309 a0) { return null; } // mobAttack
    public class_1282 method_48819(class_1297 a0, class_1297 a1) { return null; } // explosion
    public class_1282 method_48830() { return null; } // generic
}
