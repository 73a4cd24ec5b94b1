// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597). */
public interface class_4597 {
    default class_4588 method_73477(class_1921 a0) { return null; } // getBuffer
}
