// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's GameRenderer (intermediary class_757). */
public class class_757 {
    public class_757() { }
    public void method_3172(float a0, boolean a1, org.joml.Matrix4f a2) { } // renderHand
    public void method_3198(class_4587 a0, float a1) { } // tiltViewWhenHurt
    public class_4184 method_19418() { return null; } // getCamera
    public org.joml.Matrix4f method_22973(float a0) { return null; } // getBasicProjectionMatrix
    public class_765 method_22974() { return null; } // getLightmapTextureManager
    public class_4608 method_22975() { return null; } // getOverlayTexture
    public void method_62904(class_2960 a0) { } // setPostProcessor
    public void method_62905() { } // clearPostProcessor
    public class_2960 method_62906() { return null; } // getPostProcessorId
}
