package com.braberex.wtmc.client.render.gpu.compat.iris;

import com.braberex.wtmc.client.render.gpu.GpuMeshVertexLayout;
import com.braberex.wtmc.part.MeshBaker;
import com.braberex.wtmc.part.compat.iris.IrisEntityVertexPacker;

import java.nio.ByteBuffer;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Extended-entity layout adapter (54-byte vertex) that carries the entity id packed into
 * every vertex. The cache key includes the entity id, so a different id produces a
 * separately uploaded mesh.
 */
@Environment(EnvType.CLIENT)
public record IrisGpuMeshVertexLayout(short entityId) implements GpuMeshVertexLayout {

    /**
     * Must equal the Iris entity format size; isSupported compares against this value before
     * enabling the path.
     */
    public static final int ENTITY_STRIDE = 54;

    @Override
    public int bytesPerVertex() {
        return ENTITY_STRIDE;
    }

    @Override
    public String cacheKey() {
        // Entity ids 3 and 4 give keys ending in ":3" and ":4", so the cache uploads a separate
        // buffer for each id.
        return "iris-1.21.11-entity-" + ENTITY_STRIDE + ":" + entityId;
    }

    @Override
    public int pack(Map<String, MeshBaker.Baked> groups, ByteBuffer destination, float[] tint, float alpha, int light) {
        return IrisEntityVertexPacker.pack(groups, destination, tint, alpha, light, entityId);
    }
}
