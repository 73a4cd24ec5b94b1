// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244). */
public class class_3244 {
    public class_3222 field_14140; // player
    public class_3244() { }
    public void method_14364(class_2596 a0) { } // sendPacket
}
