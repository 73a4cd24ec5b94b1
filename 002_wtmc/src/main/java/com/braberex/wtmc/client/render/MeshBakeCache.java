package com.braberex.wtmc.client.render;

import com.braberex.wtmc.part.MeshBaker;
import com.braberex.wtmc.part.ObjMesh;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only global per-{@link ObjMesh} bake cache. Meshes are baked once via
 * {@link MeshBaker#bakeAll} and the result is shared by every caller rendering
 * the same mesh instance.
 *
 * <p>Backed by a {@link WeakHashMap} so discarded meshes garbage-collect their
 * baked data without explicit invalidation hooks.
 */
@Environment(EnvType.CLIENT)
public final class MeshBakeCache {

    private MeshBakeCache() {}

    /** WeakHashMap so a discarded mesh stops being held by the cache. The inner
     *  map binds group-name &rarr; baked, built lazily by {@link MeshBaker#bakeAll(ObjMesh)}. */
    private static final Map<ObjMesh, Map<String, MeshBaker.Baked>> CACHE = new WeakHashMap<>();

    /** Return the cached bake map for {@code mesh}, building one the first time
     *  the mesh is seen. */
    public static synchronized Map<String, MeshBaker.Baked> getOrBuild(ObjMesh mesh) {
        Map<String, MeshBaker.Baked> baked = CACHE.get(mesh);
        if (baked != null) return baked;
        // The bake runs while the class lock is held, so other callers wait until it finishes.
        baked = MeshBaker.bakeAll(mesh);
        CACHE.put(mesh, baked);
        return baked;
    }

    /** Drop every entry. */
    public static synchronized void clear() {
        // Every mesh is re-baked the next time getOrBuild sees it.
        CACHE.clear();
    }
}
