// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's OrderedRenderCommandQueue (intermediary class_11659). */
public interface class_11659 {
    void method_73483(class_4587 a0, class_1921 a1, Custom a2); // submitCustom

    /** The draw callback of a custom submission. */
    @FunctionalInterface
    interface Custom {
        void render(class_4587.class_4665 entry, class_4588 consumer);
    }
}
