// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** The render thread's shared GPU state. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static Matrix4fc getModelViewMatrix() {
        return MODEL_VIEW;
    }

    /** Binds the projection and fog uniforms that every pass reads. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", new com.mojang.blaze3d.buffers.GpuBufferSlice(new GpuBuffer("projection", 0, 64), 0, 64));
    }

    /** An index buffer for quads drawn as two triangles each (0,1,2, 2,3,0, ...). */
    public static class_5590 getSequentialBuffer(VertexFormat.class_5596 drawMode) {
        return new class_5590();
    }

    /** The shared quad index buffer, grown to the requested index count. */
    public static class class_5590 {
        private GpuBuffer buffer = new GpuBuffer("sequential indices", GpuBuffer.USAGE_INDEX, 0);

        public VertexFormat.class_5595 method_31924() {
            return VertexFormat.class_5595.field_27373;
        }

        public GpuBuffer method_68274(int requiredSize) {
            if (buffer.size() < requiredSize * 4) {
                buffer = new GpuBuffer("sequential indices", GpuBuffer.USAGE_INDEX, requiredSize * 4);
            }
            return buffer;
        }
    }
}
