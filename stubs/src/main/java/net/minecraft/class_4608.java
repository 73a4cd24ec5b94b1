// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's OverlayTexture (intermediary class_4608): the hurt-flash overlay that entities sample. */
public class class_4608 {
    /** No white flash (u 0), not hurt (v 10). */
    public static final int field_21444 = 10 << 16; // DEFAULT_UV
    private final GpuTextureView view = new GpuTextureView("overlay", 16, 16);

    public GpuTextureView method_76037() { // getTextureView
        return view;
    }
}
