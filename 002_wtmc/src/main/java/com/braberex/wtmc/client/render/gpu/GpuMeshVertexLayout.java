package com.braberex.wtmc.client.render.gpu;

import com.braberex.wtmc.part.MeshBaker;

import java.nio.ByteBuffer;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A vertex layout that can pack {@link MeshBaker.Baked} mesh groups into a
 * caller-supplied {@link ByteBuffer} for upload to the GPU.
 */
@Environment(EnvType.CLIENT)
public interface GpuMeshVertexLayout {

    /**
     * Stride in bytes of one packed vertex; a buffer for n vertices needs at least n times this.
     */
    int bytesPerVertex();

    /**
     * A partition token identifying this layout in cache keys.
     */
    String cacheKey();

    /**
     * Writes the given mesh groups into {@code out} and returns the number
     * of vertices written.
     */
    int pack(Map<String, MeshBaker.Baked> bakedGroups, ByteBuffer out,
             float[] tint, float alpha, int packedLight);
}
