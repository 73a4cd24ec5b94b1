// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's MatrixStack (intermediary class_4587). */
public class class_4587 {
    public class_4587() { }
    public void method_22903() { } // push
    public void method_22907(org.joml.Quaternionf a0) { } // multiply
    public void method_22909() { } // pop
    public class_4587.class_4665 method_23760() { return null; } // peek
    public void method_34425(org.joml.Matrix4f a0) { } // multiplyPositionMatrix
  public static class class_4665 {
        public class_4665() { }
        public org.joml.Matrix4f method_23761() { return null; } // getPositionMatrix
    }
}
