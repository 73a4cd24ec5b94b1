// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's TextFieldWidget (intermediary class_342). */
public class class_342 extends class_339 {
    public class_342(class_327 a0, int a1, int a2, int a3, int a4, class_2561 a5) {
        super(a1, a2, a3, a4, a5);
    }
    public void method_1852(String a0) { } // setText
    public void method_1862(boolean a0) { } // setVisible
    public void method_1880(int a0) { } // setMaxLength
    public String method_1882() { return null; } // getText
    public void method_47404(class_2561 a0) { } // setPlaceholder
}
