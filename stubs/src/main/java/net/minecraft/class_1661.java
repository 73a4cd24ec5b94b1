// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's PlayerInventory (intermediary class_1661). */
public class class_1661 implements class_1263 {
    public class_1661() { }
    public boolean method_7394(class_1799 a0) { return false; } // insertStack
    private int selectedSlot;
    public void method_61496(int slot) { selectedSlot = slot; } // setSelectedSlot
    public int method_67532() { return selectedSlot; } // getSelectedSlot
}
