// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

/** Records GPU commands: buffer writes and render passes. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor,
                                       GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    public void writeToBuffer(GpuBufferSlice target, ByteBuffer data) {
        target.buffer().write(target.offset(), data.duplicate());
    }
}
