// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's SimpleOption (intermediary class_7172). */
public class class_7172<T> {
    public class_7172() { }
    public Object method_41753() { return null; } // getValue
}
