// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043). */
public class class_1043 extends class_1044 {
    public class_1043(Supplier<String> a0, class_1011 a1) { }
}
