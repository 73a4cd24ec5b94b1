// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's LivingEntityRenderState (intermediary class_10042). */
public class class_10042 extends class_10017 {
    public class_10042() { }
}
