// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's DrawContext (intermediary class_332). */
public class class_332 {
    public class_332() { }
    public void method_25294(int a0, int a1, int a2, int a3, int a4) { } // fill
    public void method_27534(class_327 a0, class_2561 a1, int a2, int a3, int a4) { } // drawCenteredTextWithShadow
    public int method_27535(class_327 a0, class_2561 a1, int a2, int a3, int a4) { return 0; } // drawTextWithShadow
    public void method_44379(int a0, int a1, int a2, int a3) { } // enableScissor
    public void method_44380() { } // disableScissor
    public int method_51421() { return 0; } // getScaledWindowWidth
    public void method_51427(class_1799 a0, int a1, int a2) { } // drawItem
    public int method_51433(class_327 a0, String a1, int a2, int a3, int a4, boolean a5) { return 0; } // drawText
    public int method_51439(class_327 a0, class_2561 a1, int a2, int a3, int a4, boolean a5) { return 0; } // drawText
    public int method_51443() { return 0; } // getScaledWindowHeight
    public org.joml.Matrix3x2fStack method_51448() { return null; } // getMatrices
    public void method_73198(int a0, int a1, int a2, int a3, int a4) { } // drawStrokedRectangle
}
