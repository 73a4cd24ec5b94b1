// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's PlayerManager (intermediary class_3324). */
public class class_3324 {
    public class_3324() { }
    public List<class_3222> method_14571() { return null; } // getPlayerList
    public class_3222 method_14602(UUID a0) { return null; } // getPlayer
}
