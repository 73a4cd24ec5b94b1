// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Keyboard (intermediary class_309). */
public class class_309 {
    public class_309() { }
    public String method_1460() { return null; } // getClipboard
}
