// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TextureManager (intermediary class_1060). */
public class class_1060 {
    public class_1060() { }
    public void method_4616(class_2960 a0, class_1044 a1) { } // registerTexture
    public class_1044 method_4619(class_2960 a0) { return null; } // getTexture
}
