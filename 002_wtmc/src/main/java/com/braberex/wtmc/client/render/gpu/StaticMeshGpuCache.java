package com.braberex.wtmc.client.render.gpu;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.client.render.MeshBakeCache;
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
 * Process-wide cache of {@link StaticMeshGpuBuffer}s, keyed by
 * {@link ObjMesh} identity plus the tint, alpha and group sets baked into
 * the uploaded buffer. {@link ObjMesh} is the outer map key; entries and
 * their buffers are held until {@link #clearAll}.
 *
 * <p>Reuses {@link MeshBakeCache} as the CPU-side baked-mesh source rather
 * than re-baking.</p>
 *
 * <p>Cleared on disconnect ({@link ClientPlayConnectionEvents#DISCONNECT}).</p>
 */
@Environment(EnvType.CLIENT)
public final class StaticMeshGpuCache {

    private StaticMeshGpuCache() {
    }

    /**
     * HashMap is not thread-safe; every access goes through this class's synchronized methods.
     */
    private static final Map<ObjMesh, Map<CacheKey, StaticMeshGpuBuffer>> CACHE = new HashMap<>();

    /**
     * Registers the disconnect-side cleanup. Call once at client init.
     */
    public static void register() {
        // clearAll is synchronized, so a disconnect waits for any upload in progress.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());
    }

    /**
     * @param initialLight  the light packed at upload time --
     *                      {@link StaticMeshGpuBuffer#updateLightIfChanged}
     *                      handles any later change.
     */
    public static synchronized StaticMeshGpuBuffer getOrUpload(ObjMesh mesh, float[] tint, float alpha,
                                                              int initialLight) {
        return getOrUpload(mesh, tint, alpha, initialLight, Set.of());
    }

    /**
     * As {@link #getOrUpload(ObjMesh, float[], float, int)}, keyed also by
     * {@code extraRotating} -- the group set {@link StaticMeshGpuBuffer#upload}
     * treats as rotation-only -- so the same {@link ObjMesh} with a different
     * set gets its own buffer.
     */
    public static synchronized StaticMeshGpuBuffer getOrUpload(ObjMesh mesh, float[] tint, float alpha,
                                                              int initialLight, Set<String> extraRotating) {
        return getOrUpload(mesh, tint, alpha, initialLight, extraRotating, Set.of());
    }

    /**
     * As {@link #getOrUpload(ObjMesh, float[], float, int, Set)}, keyed also by
     * {@code extraTrackScroll}, which affects the group order in the packed
     * buffer.
     */
    public static synchronized StaticMeshGpuBuffer getOrUpload(ObjMesh mesh, float[] tint, float alpha,
                                                              int initialLight, Set<String> extraRotating,
                                                              Set<String> extraTrackScroll) {
        Map<CacheKey, StaticMeshGpuBuffer> perKey = CACHE.computeIfAbsent(mesh, m -> new HashMap<>());
        // Only tint[0..2] are keyed, and initialLight is not, so one buffer serves every light;
        // the renderer corrects it per draw with updateLightIfChanged. Set.copyOf keeps later
        // changes to the caller's sets out of the key.
        CacheKey key = new CacheKey(tint[0], tint[1], tint[2], alpha, Set.copyOf(extraRotating),
                Set.copyOf(extraTrackScroll));
        StaticMeshGpuBuffer existing = perKey.get(key);
        // A buffer closed elsewhere is replaced by a fresh upload under the same key instead of
        // being returned.
        if (existing != null && !existing.isClosed()) {
            return existing;
        }
        Map<String, MeshBaker.Baked> allBaked = MeshBakeCache.getOrBuild(mesh);
        // Always bake the full mesh in GPU-buffer group order so the group
        // ranges match what the renderer draws.
        Map<String, MeshBaker.Baked> baked = GpuVertexPacker.orderForGpuBuffer(allBaked, extraRotating, extraTrackScroll);
        // extraTrackScroll only shapes the packing order; upload itself never sees it.
        StaticMeshGpuBuffer built = StaticMeshGpuBuffer.upload(baked, tint, alpha, initialLight, extraRotating);
        perKey.put(key, built);
        return built;
    }

    public static synchronized void clearAll() {
        int count = 0;
        // Closes every buffer before dropping the map; the count exists only for the log line.
        for (Map<CacheKey, StaticMeshGpuBuffer> perKey : CACHE.values()) {
            for (StaticMeshGpuBuffer buf : perKey.values()) {
                buf.close();
                count++;
            }
        }
        CACHE.clear();
        if (count > 0) {
            WTMCMod.LOGGER.info("[wtmc] StaticMeshGpuCache: closed {} GPU buffer(s) on disconnect", count);
        }
    }

    /**
     * Record equality compares the floats with Float.compare, so 0.0 and -0.0 tints are distinct
     * keys.
     */
    @Environment(EnvType.CLIENT)
    private record CacheKey(float r, float g, float b, float alpha,
                            Set<String> extraRotating, Set<String> extraTrackScroll) {
    }
}
