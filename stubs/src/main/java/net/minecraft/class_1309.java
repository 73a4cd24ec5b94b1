// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's LivingEntity (intermediary class_1309). */
public class class_1309 extends class_1297 {
    public boolean field_64356; // ? (boolean flag set right after addVelocity knock-back; velocity-modified style flag)
    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
    @Override
    protected void method_5693(class_2945.class_9222 builder) { }

    @Override
    protected void method_5749(class_11368 view) { }

    @Override
    protected void method_5652(class_11372 view) { }

    public class_1799 method_5998(class_1268 a0) { return null; } // getStackInHand
}
