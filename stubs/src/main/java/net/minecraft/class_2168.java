// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ServerCommandSource (intermediary class_2168). */
public class class_2168 {
    public class_2168() { }
    public class_3222 method_9207() { return null; } // getPlayerOrThrow
    public void method_9213(class_2561 a0) { } // sendError
    public class_3218 method_9225() { return null; } // getWorld
    public void method_9226(Supplier a0, boolean a1) { } // sendFeedback
}
