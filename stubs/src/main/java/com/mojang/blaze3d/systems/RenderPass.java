// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_12137;

/** A render pass: its bindings, and the indexed draws asked of it, recorded in {@link #DRAWS}. */
public class RenderPass implements AutoCloseable {
    /** One indexed draw, with the pipeline and vertex buffer that it used. */
    public record Draw(String pass, String pipeline, String vertexBuffer, int baseVertex, int firstIndex, int indexCount,
                       int instanceCount) {
    }

    /** Every draw recorded since the last {@link #takeDraws()}. */
    private static final List<Draw> DRAWS = Collections.synchronizedList(new ArrayList<>());

    private final String label;
    private final Map<String, Object> bindings = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBuffer vertexBuffer;
    private GpuBuffer indexBuffer;
    private boolean closed;

    RenderPass(String label) {
        this.label = label;
    }

    public void bindTexture(String samplerName, GpuTextureView view, class_12137 sampler) {
        bindings.put(samplerName, view);
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bindings.put(name, slice);
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        this.vertexBuffer = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 indexType) {
        this.indexBuffer = buffer;
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        if (closed) {
            throw new IllegalStateException("render pass " + label + " is closed");
        }
        if (pipeline == null || vertexBuffer == null || indexBuffer == null) {
            throw new IllegalStateException("render pass " + label + " draws without a pipeline, vertex or index buffer");
        }
        if (vertexBuffer.isClosed()) {
            throw new IllegalStateException("vertex buffer " + vertexBuffer.label() + " is closed");
        }
        DRAWS.add(new Draw(label, pipeline.name(), vertexBuffer.label(), baseVertex, firstIndex, indexCount, instanceCount));
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Returns and clears the draws recorded so far. */
    public static List<Draw> takeDraws() {
        synchronized (DRAWS) {
            List<Draw> out = new ArrayList<>(DRAWS);
            DRAWS.clear();
            return out;
        }
    }
}
