// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's InGameHud (intermediary class_329). */
public class class_329 {
    public class_329() { }
    public void method_1759(class_332 a0, class_9779 a1) { } // renderHotbar
}
