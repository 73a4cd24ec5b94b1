package com.braberex.wtmc.client.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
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
 * A single GPU-side vertex buffer holding a vehicle's entire static mesh,
 * uploaded once and reused across frames. Group boundaries are tracked as
 * {@code (firstVertex, vertexCount)} ranges into this one buffer -- see
 * {@link #groupRange(String)}.
 *
 * <p>Lifecycle: owned by {@link StaticMeshGpuCache} and closed via
 * {@link StaticMeshGpuCache#clearAll()}.</p>
 *
 * <p>Does NOT own the render pipeline / texture binding / draw-call
 * recording -- {@link StaticVehicleGpuRenderer} does that against the raw
 * {@link #gpuBuffer()} handle.</p>
 */
@Environment(EnvType.CLIENT)
public final class StaticMeshGpuBuffer implements AutoCloseable {

    private final GpuBuffer gpuBuffer;
    private final int vertexCount;
    /** Retained so {@link #updateLightIfChanged(int)} can repack on a light
     *  change without the caller having to re-supply mesh data. */
    private final Map<String, MeshBaker.Baked> bakedGroups;
    /**
     * Group name to {firstVertex, vertexCount}, computed from the same map as the packed data, so
     * the ranges index straight into gpuBuffer.
     */
    private final Map<String, int[]> groupRanges;
    /** Vertex count of the mesh without the rotation-only groups -- see
     *  {@link #rotationOnlyGroupNames}. Equal to {@link #vertexCount} when no
     *  such group was fed in. */
    private final int staticVertexCount;
    /** The group names treated as rotation-only (wheels), drawn individually
     *  instead of in the static draw. The union of {@link #upload}'s
     *  {@code extraRotatingGroups} and the name-based
     *  {@link MobilitySpinGroups#isRotationOnlyGroup} check. */
    private final Set<String> rotationOnlyGroupNames;
    private final float[] tint;
    private final float alpha;
    /**
     * Starts at the upload light, so updateLightIfChanged with that same value does nothing.
     */
    private int lastPackedLight;
    private boolean closed;

    private StaticMeshGpuBuffer(GpuBuffer gpuBuffer, int vertexCount,
                                Map<String, MeshBaker.Baked> bakedGroups,
                                Map<String, int[]> groupRanges,
                                int staticVertexCount,
                                Set<String> rotationOnlyGroupNames,
                                float[] tint, float alpha, int initialLight) {
        this.gpuBuffer = gpuBuffer;
        this.vertexCount = vertexCount;
        this.bakedGroups = bakedGroups;
        this.groupRanges = groupRanges;
        this.staticVertexCount = staticVertexCount;
        this.rotationOnlyGroupNames = rotationOnlyGroupNames;
        this.tint = tint;
        this.alpha = alpha;
        this.lastPackedLight = initialLight;
    }

    /**
     * Packs {@code bakedGroups}' vertex data and uploads it as a single
     * GPU-side static vertex buffer.
     */
    public static StaticMeshGpuBuffer upload(Map<String, MeshBaker.Baked> bakedGroups, float[] tint,
                                             float alpha, int initialLight) {
        return upload(bakedGroups, tint, alpha, initialLight, Set.of());
    }

    /**
     * As {@link #upload(Map, float[], float, int)}, but also treats every
     * group in {@code extraRotatingGroups} as rotation-only -- excluded from
     * the static vertex count (see {@link #rotationOnlyGroupNames}).
     */
    public static StaticMeshGpuBuffer upload(Map<String, MeshBaker.Baked> bakedGroups, float[] tint,
                                             float alpha, int initialLight,
                                             Set<String> extraRotatingGroups) {
        // The 36-byte stride here and in updateLightIfChanged must match what GpuVertexPacker.pack
        // writes per vertex; e.g. 1000 vertices take 36000 bytes, and 0 vertices take one byte.
        int vertexCount = GpuVertexPacker.totalVertexCount(bakedGroups);
        // 36 bytes per packed vertex; at least one byte so the buffer is never zero-length.
        ByteBuffer nio = ByteBuffer.allocateDirect(Math.max(1, vertexCount * 36))
                .order(java.nio.ByteOrder.nativeOrder());
        GpuVertexPacker.pack(bakedGroups, nio, tint, alpha, initialLight);
        // Flip so the upload covers only the bytes pack wrote, starting from position zero; an
        // empty mesh still uploads its one byte.
        nio.flip();
        if (nio.limit() == 0) {
            nio.limit(1);
        }
        // Usage flags: vertex buffer that is also a copy destination for light repacks.
        GpuBuffer uploaded = RenderSystem.getDevice().createBuffer(
                () -> "wtmc static vehicle mesh", 40, nio);
        // The ranges and the packed data both follow bakedGroups' iteration order, so the map must
        // iterate the same way both times.
        java.util.Map<String, int[]> groupRanges = GpuVertexPacker.groupRanges(bakedGroups);
        // Rotation-only groups are drawn separately, so the static draw's
        // vertex count excludes them.
        int staticVertexCount = vertexCount;
        // Insertion order follows bakedGroups; the set is then wrapped read-only.
        Set<String> rotationOnlyGroupNames = new LinkedHashSet<>();
        for (Map.Entry<String, MeshBaker.Baked> e : bakedGroups.entrySet()) {
            String name = e.getKey();
            // The static draw covers vertices 0 to staticVertexCount, so rotation-only groups must
            // come after every static group in bakedGroups' order. Names in extraRotatingGroups
            // with no baked group are ignored. E.g. 1200 vertices with two 200-vertex wheels leave
            // 800.
            if (MobilitySpinGroups.isRotationOnlyGroup(name) || extraRotatingGroups.contains(name)) {
                staticVertexCount -= e.getValue().vertexCount();
                rotationOnlyGroupNames.add(name);
            }
        }
        return new StaticMeshGpuBuffer(uploaded, vertexCount, bakedGroups, groupRanges, staticVertexCount,
                java.util.Collections.unmodifiableSet(rotationOnlyGroupNames), tint, alpha, initialLight);
    }

    /**
     * Re-packs the whole buffer with {@code packedLight} and writes it to the
     * GPU, if that differs from the value this buffer was last packed with.
     * A no-op once closed.
     */
    public void updateLightIfChanged(int packedLight) {
        // A closed buffer is never written, and an unchanged light skips the full repack and
        // upload.
        if (closed || packedLight == lastPackedLight) {
            return;
        }
        lastPackedLight = packedLight;
        ByteBuffer nio = ByteBuffer.allocateDirect(Math.max(1, vertexCount * 36))
                .order(java.nio.ByteOrder.nativeOrder());
        // Every vertex is repacked, not just its light, reusing the retained groups, tint and
        // alpha.
        GpuVertexPacker.pack(bakedGroups, nio, tint, alpha, packedLight);
        nio.flip();
        // Same groups and stride as the upload, so the data fills the buffer from offset zero.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpuBuffer.slice(), nio);
    }

    public GpuBuffer gpuBuffer() {
        return gpuBuffer;
    }

    public int vertexCount() {
        return vertexCount;
    }

    /** Vertex count excluding rotation-only groups. Equal to
     *  {@link #vertexCount} when no rotation-only group was fed to
     *  {@link #upload}. */
    public int staticVertexCount() {
        return staticVertexCount;
    }

    /**
     * {@code {firstVertex, vertexCount}} for {@code groupName}'s range in
     * {@link #gpuBuffer()}, or {@code null} if no such group was packed.
     */
    public int[] groupRange(String groupName) {
        return groupRanges.get(groupName);
    }

    /**
     * The group names this buffer treats as rotation-only parts (wheels).
     * Never null -- empty when no rotation-only group is present.
     */
    public Set<String> rotationOnlyGroupNames() {
        return rotationOnlyGroupNames;
    }

    @Override
    public void close() {
        // Makes close idempotent, so the GPU buffer is released at most once.
        if (closed) {
            return;
        }
        closed = true;
        gpuBuffer.close();
    }

    public boolean isClosed() {
        return closed;
    }
}
