/*
 * Packs one baked mesh into a GPU vertex buffer and keeps what its draws need later. `upload`
 * sizes a direct native-order buffer as vertex count times the layout stride, lets the layout
 * write the vertices, uploads them, and records each group's vertex range. It also counts the
 * static vertices by subtracting every rotation-only or extra rotating group. Later,
 * `updateLightIfChanged` repacks the whole mesh with a new light value into the same GPU buffer.
 * `close` releases the GPU buffer only once, and a closed buffer ignores further light updates.
 */
package com.braberex.wtmc.client.render.gpu.compat.iris;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.braberex.wtmc.client.render.gpu.GpuMeshVertexLayout;
import com.braberex.wtmc.part.GpuVertexPacker;
import com.braberex.wtmc.part.MeshBaker;
import com.braberex.wtmc.part.MobilitySpinGroups;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Static GPU vertex buffer for one baked mesh, packed with a {@link GpuMeshVertexLayout}
 * (normally {@link IrisGpuMeshVertexLayout}). See {@link IrisStaticMeshGpuCache} for the
 * lifecycle.
 */
@Environment(EnvType.CLIENT)
public final class IrisStaticMeshGpuBuffer implements AutoCloseable {

    private final GpuBuffer gpuBuffer;
    private final int vertexCount;
    private final Map<String, MeshBaker.Baked> bakedGroups;
    /**
     * Group name to an {first vertex, vertex count} pair; the renderer draws range[1] vertices
     * starting at range[0].
     */
    private final Map<String, int[]> groupRanges;
    /**
     * The renderer draws this many vertices from vertex 0 as the static part.
     */
    private final int staticVertexCount;
    private final Set<String> rotationOnlyGroupNames;
    private final float[] tint;
    private final float alpha;
    private final GpuMeshVertexLayout layout;
    /**
     * Starts at the upload light, so a relight with that same value does nothing.
     */
    private int lastPackedLight;
    private boolean closed;

    private IrisStaticMeshGpuBuffer(
            GpuBuffer gpuBuffer,
            int vertexCount,
            Map<String, MeshBaker.Baked> bakedGroups,
            Map<String, int[]> groupRanges,
            int staticVertexCount,
            Set<String> rotationOnlyGroupNames,
            float[] tint,
            float alpha,
            int initialLight,
            GpuMeshVertexLayout layout
    ) {
        this.gpuBuffer = gpuBuffer;
        this.vertexCount = vertexCount;
        this.bakedGroups = bakedGroups;
        this.groupRanges = groupRanges;
        this.staticVertexCount = staticVertexCount;
        this.rotationOnlyGroupNames = rotationOnlyGroupNames;
        this.tint = tint;
        this.alpha = alpha;
        this.lastPackedLight = initialLight;
        this.layout = layout;
    }

    public static IrisStaticMeshGpuBuffer upload(
            Map<String, MeshBaker.Baked> bakedGroups,
            float[] tint,
            float alpha,
            int initialLight,
            Set<String> extraRotatingGroups,
            GpuMeshVertexLayout layout
    ) {
        int vertexCount = GpuVertexPacker.totalVertexCount(bakedGroups);
        // For example, 100 vertices at a 54-byte stride gives 5400 bytes; an empty mesh still gets
        // 1 byte because a zero size is not allowed.
        int byteSize = Math.max(1, vertexCount * layout.bytesPerVertex());
        ByteBuffer data = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder());
        layout.pack(bakedGroups, data, tint, alpha, initialLight);
        // Limits the upload to the bytes that pack actually wrote; an empty mesh still uploads
        // its one byte.
        data.flip();
        if (data.limit() == 0) {
            data.limit(1);
        }

        GpuBuffer uploaded = RenderSystem.getDevice().createBuffer(
                () -> "wtmc iris static vehicle mesh",
                GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST,
                data
        );
        Map<String, int[]> ranges = GpuVertexPacker.groupRanges(bakedGroups);
        // Example: with body (80 vertices) and a rotation-only wheel (20), vertexCount is 100 and
        // staticCount ends at 80.
        int staticCount = vertexCount;
        // Insertion order is kept, so the names follow the iteration order of bakedGroups.
        Set<String> rotating = new LinkedHashSet<>();
        for (Map.Entry<String, MeshBaker.Baked> entry : bakedGroups.entrySet()) {
            String name = entry.getKey();
            if (MobilitySpinGroups.isRotationOnlyGroup(name) || extraRotatingGroups.contains(name)) {
                staticCount -= entry.getValue().vertexCount();
                rotating.add(name);
            }
        }
        return new IrisStaticMeshGpuBuffer(
                uploaded, vertexCount, bakedGroups, ranges, staticCount, Collections.unmodifiableSet(rotating),
                tint, alpha, initialLight, layout
        );
    }

    /**
     * Rewrites the whole mesh rather than one group, since the light is baked into every vertex.
     */
    public void updateLightIfChanged(int packedLight) {
        if (closed || packedLight == lastPackedLight) {
            return;
        }
        lastPackedLight = packedLight;
        // Same size formula as upload, so the rewrite covers the same byte range.
        int byteSize = Math.max(1, vertexCount * layout.bytesPerVertex());
        ByteBuffer data = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.nativeOrder());
        layout.pack(bakedGroups, data, tint, alpha, packedLight);
        data.flip();
        // The write is recorded on a fresh command encoder and goes into the existing buffer, so
        // the buffer handle and group ranges stay valid.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpuBuffer.slice(), data);
    }

    public GpuBuffer gpuBuffer() {
        return gpuBuffer;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public int staticVertexCount() {
        return staticVertexCount;
    }

    /**
     * Returns null for a name that is not in the mesh.
     */
    public int[] groupRange(String name) {
        return groupRanges.get(name);
    }

    public Set<String> rotationOnlyGroupNames() {
        return rotationOnlyGroupNames;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Makes repeated close calls harmless; clearAll may close buffers that were already
        // closed.
        if (closed) {
            return;
        }
        closed = true;
        gpuBuffer.close();
    }
}
