// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222). */
public class class_3222 extends class_1657 {
    public class_3244 field_13987; // networkHandler
    public class_3222(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
    public class_3218 method_51469() { return null; } // getServerWorld
}
