// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's SliderWidget (intermediary class_357). */
public abstract class class_357 extends class_339 {
    public double field_22753; // value
    public class_357(int a0, int a1, int a2, int a3, class_2561 a4, double a5) {
        super(a0, a1, a2, a3, a4);
        this.field_22753 = a5;
    }
    protected void method_25344() { } // applyValue
    protected void method_25346() { } // updateMessage
}
