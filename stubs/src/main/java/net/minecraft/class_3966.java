// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's EntityHitResult (intermediary class_3966). */
public class class_3966 extends class_239 {
    public class_3966() { }
}
