// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's NarrationMessageBuilder (intermediary class_6382). */
public interface class_6382 {
    default void method_37034(class_6381 a0, class_2561 a1) { } // put
}
