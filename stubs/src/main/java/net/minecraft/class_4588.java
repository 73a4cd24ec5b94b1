// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's VertexConsumer (intermediary class_4588). */
public interface class_4588 {
    default class_4588 method_1336(int a0, int a1, int a2, int a3) { return null; } // color
    default class_4588 method_22913(float a0, float a1) { return null; } // texture
    default class_4588 method_22922(int a0) { return null; } // overlay
    default class_4588 method_56824(class_4587.class_4665 a0, float a1, float a2, float a3) { return null; } // vertex
    default class_4588 method_60803(int a0) { return null; } // light
    default class_4588 method_60831(class_4587.class_4665 a0, float a1, float a2, float a3) { return null; } // normal
}
