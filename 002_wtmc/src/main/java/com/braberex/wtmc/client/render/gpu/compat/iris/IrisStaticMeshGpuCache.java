/*
 * Caches one uploaded vertex buffer per mesh and draw variant. A variant is keyed by the tint's
 * first three components, alpha, both extra group sets and the current layout key, which includes
 * the rendered entity id. A cache miss bakes the mesh, orders the groups for the GPU buffer and
 * uploads them. A closed buffer found in the cache is replaced. `clearAll` runs on disconnect; it
 * closes every buffer and empties the map. Both entry points are synchronized on the class.
 */
package com.braberex.wtmc.client.render.gpu.compat.iris;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.MeshBakeCache;
import com.braberex.wtmc.client.render.gpu.GpuMeshVertexLayout;
import com.braberex.wtmc.part.GpuVertexPacker;
import com.braberex.wtmc.part.MeshBaker;
import com.braberex.wtmc.part.ObjMesh;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Per-{@code ObjMesh}, per-(tint, alpha, extraRotating, extraTrackScroll, layout) GPU
 * buffer cache for the Iris extended-entity layout. All buffers are closed on disconnect.
 */
@Environment(EnvType.CLIENT)
public final class IrisStaticMeshGpuCache {

    /**
     * Entries are kept until clearAll, which closes every GPU buffer; nothing else
     * removes them.
     */
    private static final Map<ObjMesh, Map<CacheKey, IrisStaticMeshGpuBuffer>> CACHE = new HashMap<>();

    private IrisStaticMeshGpuCache() {
    }

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());
    }

    /**
     * initialLight is not part of the key, so a cache hit keeps whatever light the buffer already
     * holds until the renderer relights it.
     */
    public static synchronized IrisStaticMeshGpuBuffer getOrUpload(
            ObjMesh mesh,
            float[] tint,
            float alpha,
            int initialLight,
            Set<String> extraRotating,
            Set<String> extraTrackScroll
    ) {
        GpuMeshVertexLayout layout = IrisGpuCompatibility.currentLayout();
        Map<CacheKey, IrisStaticMeshGpuBuffer> perKey = CACHE.computeIfAbsent(mesh, ignored -> new HashMap<>());
        // Set.copyOf takes a fixed snapshot, so later changes to the caller's sets cannot change a
        // stored key's hash; it rejects null elements.
        CacheKey key = new CacheKey(
                tint[0], tint[1], tint[2], alpha,
                Set.copyOf(extraRotating), Set.copyOf(extraTrackScroll), layout.cacheKey()
        );
        IrisStaticMeshGpuBuffer existing = perKey.get(key);
        // A closed buffer falls through to a rebuild and is overwritten under the same key.
        if (existing != null && !existing.isClosed()) {
            return existing;
        }
        Map<String, MeshBaker.Baked> allBaked = MeshBakeCache.getOrBuild(mesh);
        // Group order here sets the vertex offsets that the uploaded buffer's ranges and static
        // count are computed from.
        Map<String, MeshBaker.Baked> baked = GpuVertexPacker.orderForGpuBuffer(allBaked, extraRotating, extraTrackScroll);
        IrisStaticMeshGpuBuffer built = IrisStaticMeshGpuBuffer.upload(baked, tint, alpha, initialLight, extraRotating, layout);
        perKey.put(key, built);
        return built;
    }

    public static synchronized void clearAll() {
        int count = 0;
        for (Map<CacheKey, IrisStaticMeshGpuBuffer> perKey : CACHE.values()) {
            for (IrisStaticMeshGpuBuffer buffer : perKey.values()) {
                buffer.close();
                count++;
            }
        }
        CACHE.clear();
        // Logs only when at least one buffer was closed.
        if (count > 0) {
            WTMCMod.LOGGER.info("[wtmc] IrisStaticMeshGpuCache: closed {} GPU buffer(s)", count);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CacheKey(float r, float g, float b, float alpha, Set<String> extraRotating, Set<String> extraTrackScroll, String layoutKey) {
    }
}
