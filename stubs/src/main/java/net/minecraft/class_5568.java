// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's EntityLike (intermediary class_5568). */
public interface class_5568 {
    default int method_5628() { return 0; } // getId
    default UUID method_5667() { return null; } // getUuid
    default class_2338 method_24515() { return null; } // getBlockPos
}
