// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's HeightLimitView (intermediary class_5539). */
public interface class_5539 {
    default int method_31607() { return 0; } // getBottomY
}
