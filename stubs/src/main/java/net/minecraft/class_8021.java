// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Widget (intermediary class_8021). */
public interface class_8021 {
    default int method_25364() { return 0; } // getHeight
    default int method_25368() { return 0; } // getWidth
    default void method_46419(int a0) { } // setY
    default int method_46426() { return 0; } // getX
    default int method_46427() { return 0; } // getY
}
