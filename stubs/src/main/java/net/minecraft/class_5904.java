// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TitleS2CPacket (intermediary class_5904). */
public class class_5904 implements class_2596 {
    public class_5904(class_2561 a0) { }
}
