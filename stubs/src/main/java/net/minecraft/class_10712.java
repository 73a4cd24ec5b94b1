// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TooltipDisplayComponent (intermediary class_10712). */
public class class_10712 {
    public class_10712() { }
}
