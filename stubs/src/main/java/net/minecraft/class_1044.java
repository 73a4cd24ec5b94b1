// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's AbstractTexture (intermediary class_1044): a texture's GPU view, sampled without blur. */
public abstract class class_1044 implements AutoCloseable {
    protected GpuTextureView glTextureView;

    public GpuTextureView method_71659() { // getGlTextureView
        return glTextureView;
    }

    public class_12137 method_75484() { // getSampler
        return RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
    }

    @Override
    public void close() {
    }
}
