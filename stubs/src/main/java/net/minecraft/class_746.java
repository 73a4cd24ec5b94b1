// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746). */
public class class_746 extends class_1657 {
    public class_634 field_3944; // networkHandler
    public class_746(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}
