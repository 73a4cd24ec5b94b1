// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Window (intermediary class_1041). */
public class class_1041 {
    public class_1041() { }
    public long method_4490() { return 0L; } // getHandle
}
