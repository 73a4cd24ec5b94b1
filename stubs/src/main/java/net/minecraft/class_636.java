// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ClientPlayerInteractionManager (intermediary class_636). */
public class class_636 {
    public class_636() { }
    public void method_2925() { } // cancelBlockBreaking
}
