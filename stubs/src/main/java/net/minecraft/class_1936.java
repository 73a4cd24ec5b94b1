// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's WorldAccess (intermediary class_1936). */
public interface class_1936 extends class_1922, class_5539 {
    default void method_8406(class_2394 a0, double a1, double a2, double a3, double a4, double a5, double a6) { } // addParticle
    default net.minecraft.server.MinecraftServer method_8503() { return null; } // getServer
}
