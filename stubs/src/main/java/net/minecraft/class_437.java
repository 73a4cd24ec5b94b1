// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Screen (intermediary class_437). */
public abstract class class_437 implements class_4069, class_4068 {
    public class_2561 field_22785; // title
    public class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    public class_327 field_22793; // textRenderer
    public class_437(class_2561 a0) { }
    public void method_25393() { } // tick
    public void method_25419() { } // close
    public boolean method_25421() { return false; } // shouldPause
    protected void method_25426() { } // init
    public class_2561 method_25440() { return null; } // getTitle
    public class_364 method_37063(class_364 a0) { return null; } // addDrawableChild
    public void method_37066(class_364 a0) { } // remove
    public void method_41843() { } // clearAndInit
}
