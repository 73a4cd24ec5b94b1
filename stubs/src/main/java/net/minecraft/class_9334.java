// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's DataComponentTypes (intermediary class_9334). */
public class class_9334 {
    public static class_9331<class_2561> field_49631; // CUSTOM_NAME
    public static class_9331<class_2960> field_54199; // ITEM_MODEL
    public class_9334() { }
}
