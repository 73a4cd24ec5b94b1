// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's Framebuffer (intermediary class_276): colour and depth targets of a size. */
public class class_276 {
    public final boolean field_1478; // useDepthAttachment
    private final GpuTextureView color;
    private final GpuTextureView depth;

    /** The main framebuffer of the game's default 854 × 480 window, with depth. */
    public class_276() {
        this(854, 480, true);
    }

    public class_276(int width, int height, boolean useDepth) {
        this.field_1478 = useDepth;
        this.color = new GpuTextureView("framebuffer colour", width, height);
        this.depth = useDepth ? new GpuTextureView("framebuffer depth", width, height) : null;
    }

    public GpuTextureView method_71639() { // getColorAttachmentView
        return color;
    }

    public GpuTextureView method_71640() { // getDepthAttachmentView
        return depth;
    }
}
