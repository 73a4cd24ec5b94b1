// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's EntityRenderer (intermediary class_897). */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    public class_897(class_5617.class_5618 a0) { }
    public boolean method_3933(T a0, class_4604 a1, double a2, double a3, double a4) { return false; } // shouldRender
    public void method_3936(S a0, class_4587 a1, class_11659 a2, class_12075 a3) { } // render
    public abstract S method_55269(); // createRenderState
    public void method_62354(T a0, S a1, float a2) { } // updateRenderState
}
