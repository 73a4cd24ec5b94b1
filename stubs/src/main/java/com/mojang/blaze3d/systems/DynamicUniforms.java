// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Per-draw transform uniforms, each written into its own small buffer. */
public class DynamicUniforms {
    private static final int SIZE = 16 * 4 + 4 * 4 + 4 * 4 + 16 * 4;

    public GpuBufferSlice method_71106(Matrix4f modelView, Vector4f colorModulator, Vector3f modelOffset, Matrix4f textureMatrix) {
        ByteBuffer data = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder()); // direct: JOML writes through its address
        modelView.get(0, data);
        colorModulator.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        GpuBuffer buffer = new GpuBuffer("DynamicTransforms", GpuBuffer.USAGE_UNIFORM, SIZE);
        buffer.write(0, data);
        return buffer.slice();
    }
}
