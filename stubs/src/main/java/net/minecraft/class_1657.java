// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's PlayerEntity (intermediary class_1657). */
public class class_1657 extends class_1309 {
    public class_1657(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
    public boolean method_7270(class_1799 a0) { return false; } // giveItemStack
    public class_1542 method_7328(class_1799 a0, boolean a1) { return null; } // dropItem
    public void method_7353(class_2561 a0, boolean a1) { } // sendMessage
    public boolean method_21823() { return false; } // shouldCancelInteraction
    public class_1661 method_31548() { return null; } // getInventory
    public class_1656 method_31549() { return null; } // getAbilities
}
