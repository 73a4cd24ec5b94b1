// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's ClickableWidget (intermediary class_339). */
public abstract class class_339 implements class_4068, class_364, class_8021 {
    public boolean field_22763; // active
    public boolean field_22764; // visible
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private class_2561 message;

    public class_339(int a0, int a1, int a2, int a3, class_2561 a4) {
        this.x = a0;
        this.y = a1;
        this.width = a2;
        this.height = a3;
        this.message = a4;
        this.field_22763 = true;
        this.field_22764 = true;
    }

    @Override
    public int method_46426() { return x; }

    @Override
    public int method_46427() { return y; }

    @Override
    public int method_25368() { return width; }

    @Override
    public int method_25364() { return height; }

    @Override
    public void method_46419(int y) { this.y = y; }
    public void method_25348(class_11909 a0, boolean a1) { } // onClick
    public void method_25355(class_2561 a0) { this.message = a0; } // setMessage
    public void method_25357(class_11909 a0) { } // onRelease
    public class_2561 method_25369() { return message; } // getMessage
    protected void method_47399(class_6382 a0) { } // appendClickableNarrations
    protected void method_48579(class_332 a0, int a1, int a2, float a3) { } // renderWidget
    public boolean method_49606() { return false; } // isHovered
}
