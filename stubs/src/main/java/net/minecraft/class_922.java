// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922). */
public abstract class class_922<T extends class_1309, S extends class_10042> extends class_897<T, S> {
    public class_922(class_5617.class_5618 ctx) {
        super(ctx);
    }
    public void method_4054(class_10042 a0, class_4587 a1, class_11659 a2, class_12075 a3) { } // render
    public void method_4058(class_10042 a0, class_4587 a1, float a2, float a3) { } // setupTransforms
    public void method_62355(class_1309 a0, class_10042 a1, float a2) { } // updateRenderState
}
