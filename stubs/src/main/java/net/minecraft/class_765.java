// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's LightmapTextureManager (intermediary class_765): the 16 × 16 light texture. */
public class class_765 {
    private final GpuTextureView view = new GpuTextureView("lightmap", 16, 16);

    public GpuTextureView method_71650() { // getGlTextureView
        return view;
    }

    /** Packs block and sky light (0–15 each) as entities carry it. */
    public static int method_23687(int block, int sky) { // pack
        return block << 4 | sky << 20;
    }
}
