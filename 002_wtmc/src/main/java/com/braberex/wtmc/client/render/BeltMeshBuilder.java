package com.braberex.wtmc.client.render;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.BeltBandGeometry;
import com.braberex.wtmc.part.BeltPath;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;
import com.braberex.wtmc.part.WheelSpin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;

/**
 * Assembles the belt-band mesh for a vehicle's belt.
 *
 * <p>Resolves the belt's wheel nodes to circles via the supplied transform map, computes
 * the belt loop with {@link BeltPath}, tessellates it with {@link BeltBandGeometry} and
 * converts the result into client-side {@link Quad}s. Results are cached per
 * (entityId, beltIndex) and rebuilt only when the cache key changes.
 */
@Environment(EnvType.CLIENT)
public final class BeltMeshBuilder {

    /** Minimum wheel radius passed to {@link WheelSpin#radiusFromAabb}. */
    private static final float MIN_AXLE_RADIUS = 0.05f;

    private BeltMeshBuilder() { /* helper */ }

    /** Default band UV scale — texture tiles per meter of arc length. */
    private static final float UV_PER_METER = 1.0f;

    /** Per-(entityId, beltIndex) cache: cache key + built {@link Band}. The long-packed
     *  key keeps lookups to one map operation. */
    private static final java.util.Map<Long, CachedBand> CACHE = new java.util.HashMap<>();

    @Environment(EnvType.CLIENT)
    private record CachedBand(String key, Band band) {}

    private static long packKey(int entityId, int beltIndex) {
        return ((long) entityId << 32) | (beltIndex & 0xFFFFFFFFL);
    }

    /**
     * Cached entry point. Returns the cached {@link Band} if the belt metadata + wheel-part +
     * wheel-transform key hasn't changed since the last call, otherwise rebuilds via
     * {@link #build(Blueprint, PartRegistry, Blueprint.BeltEntry, java.util.Map)}.
     *
     * @param entityId      per-vehicle cache key.
     * @param beltIndex     index of the belt within the vehicle.
     */
    public static Band buildCached(int entityId, int beltIndex,
                                   Blueprint bp,
                                   PartRegistry registry,
                                   Blueprint.BeltEntry belt,
                                   Map<String, Matrix4f> transforms) {
        long packed = packKey(entityId, beltIndex);
        StringBuilder kb = new StringBuilder(cacheKey(belt, transforms));
        for (String nodeKey : belt.wheels()) {
            Blueprint.PartEntry entry = bp.parts().get(nodeKey);
            kb.append(nodeKey).append(':').append(entry == null ? "" : entry.part()).append(';');
        }
        String key = kb.toString();
        CachedBand cached = CACHE.get(packed);
        if (cached != null && cached.key().equals(key)) return cached.band();
        Band band = build(bp, registry, belt, transforms);
        CACHE.put(packed, new CachedBand(key, band));
        return band;
    }

    /** One quad of the band: four corners, the arc length at each end, and its normal. */
    @Environment(EnvType.CLIENT)
    public record Quad(float[] p0, float[] p1, float[] p2, float[] p3,
                       float arc0, float arc1, float[] normal) {}

    /** The complete belt band — its quads plus the total arc length in meters. */
    @Environment(EnvType.CLIENT)
    public record Band(List<Quad> quads, double totalArcLengthM) {}

    /**
     * Build a band for one {@link Blueprint.BeltEntry}.
     *
     * <p>Each wheel key is resolved to a blueprint part; only parts in the {@code wheel}
     * category with a transform and a loadable mesh are used. Keys that don't resolve are
     * skipped; if fewer than 2 wheels resolve, no belt is built and {@code null} is returned.
     *
     * @param bp           blueprint used to resolve wheel keys to parts.
     * @param registry     PartRegistry to resolve wheel parts to meshes for AABB-based radius.
     * @param belt         the belt entry.
     * @param transforms   node key to transform map; the translation gives the wheel position.
     */
    public static Band build(Blueprint bp,
                             PartRegistry registry,
                             Blueprint.BeltEntry belt,
                             Map<String, Matrix4f> transforms) {
        // Resolve each wheel key to a circle (y, z, radius) and collect its X.
        java.util.List<BeltPath.Circle> circles = new ArrayList<>();
        List<Float> worldXs = new ArrayList<>();
        for (String nodeKey : belt.wheels()) {
            Blueprint.PartEntry entry = bp.parts().get(nodeKey);
            if (entry == null) continue;
            PartDef def = registry.resolve(entry.part());
            if (def == null || !"wheel".equals(def.category())) continue;
            Matrix4f transform = transforms.get(nodeKey);
            if (transform == null) continue;
            ObjMesh mesh = registry.getOrLoadMesh(def);
            if (mesh == null) continue;
            // AABB-derived wheel radius, with MIN_AXLE_RADIUS as the lower bound.
            float radius = WheelSpin.radiusFromAabb(
                    mesh.aabb(), MIN_AXLE_RADIUS);
            circles.add(new BeltPath.Circle(transform.m31(), transform.m32(), radius));
            worldXs.add(transform.m30());
        }
        if (circles.size() < 2) return null;

        // Band X anchor = mean wheel X + the belt's offsetX.
        float avgX = 0.0f;
        for (float x : worldXs) avgX += x;
        avgX /= worldXs.size();
        float centerX = avgX + (float) belt.offsetX();

        java.util.List<BeltPath.Point> loop = BeltPath.compute(circles);
        if (loop.size() < 2) return null;

        BeltBandGeometry.Band geom = BeltBandGeometry.build(
                loop, centerX, belt.width(), belt.thickness());
        if (geom == null) return null;

        List<Quad> quads = new ArrayList<>(geom.quads().size());
        for (BeltBandGeometry.Quad q : geom.quads()) {
            quads.add(new Quad(q.p0(), q.p1(), q.p2(), q.p3(), q.arc0(), q.arc1(), q.normal()));
        }
        return new Band(quads, geom.totalArcLengthM());
    }

    /** Rebuild key for cache invalidation. Rounds float fields to mm so sub-mm FP jitter
     *  doesn't bust the cache. Covers belt metadata (offset/width/thickness) AND per-node
     *  transform positions so node moves invalidate too. */
    public static String cacheKey(Blueprint.BeltEntry belt, Map<String, Matrix4f> transforms) {
        StringBuilder sb = new StringBuilder();
        sb.append("ox=").append(Math.round(belt.offsetX() * 1000.0))
          .append(";w=").append(Math.round(belt.width() * 1000.0))
          .append(";th=").append(Math.round(belt.thickness() * 1000.0))
          .append(';');
        for (String nodeKey : belt.wheels()) {
            sb.append(nodeKey).append('=');
            Matrix4f t = transforms.get(nodeKey);
            if (t != null) {
                sb.append(Math.round(t.m30() * 1000.0f)).append(',')
                  .append(Math.round(t.m31() * 1000.0f)).append(',')
                  .append(Math.round(t.m32() * 1000.0f));
            }
            sb.append(';');
        }
        return sb.toString();
    }
}
