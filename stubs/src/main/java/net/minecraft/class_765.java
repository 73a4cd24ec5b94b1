// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's LightmapTextureManager (intermediary class_765). */
public class class_765 {
    public class_765() { }
    public com.mojang.blaze3d.textures.GpuTextureView method_71650() { return null; } // getGlTextureView
}
