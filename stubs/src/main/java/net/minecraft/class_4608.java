// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's OverlayTexture (intermediary class_4608). */
public class class_4608 {
    public static int field_21444; // DEFAULT_UV
    public class_4608() { }
    public com.mojang.blaze3d.textures.GpuTextureView method_76037() { return null; } // getTextureView
}
