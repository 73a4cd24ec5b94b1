// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's Camera (intermediary class_4184). */
public class class_4184 {
    public class_1297 field_18711; // focusedEntity
    public org.joml.Vector3f field_18714; // horizontalPlane
    public org.joml.Vector3f field_18715; // verticalPlane
    public org.joml.Vector3f field_18716; // diagonalPlane
    public float field_18717; // pitch
    public float field_18718; // yaw
    public boolean field_18719; // thirdPerson
    public org.joml.Quaternionf field_21518; // rotation
    public static org.joml.Vector3f field_52123; // HORIZONTAL
    public static org.joml.Vector3f field_52124; // VERTICAL
    public static org.joml.Vector3f field_52125; // DIAGONAL
    public class_4184() { }
    public float method_19318(float a0) { return 0f; } // clipToSpace
    public void method_19321(class_1937 a0, class_1297 a1, boolean a2, boolean a3, float a4) { } // update
    public void method_19322(class_243 a0) { } // setPos
    public void method_19324(float a0, float a1, float a2) { } // moveBy
    public void method_19325(float a0, float a1) { } // setRotation
    public float method_55437() { return 0f; } // getLastTickDelta
    public class_243 method_71156() { return null; } // getCameraPos
}
