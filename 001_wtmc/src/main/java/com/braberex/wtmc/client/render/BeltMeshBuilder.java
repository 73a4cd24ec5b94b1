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
import java.util.function.ToDoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pure CPU geometry builder for continuous-track belts.
 *
 * Given a {@link Blueprint}, {@link PartRegistry}, and a {@link Blueprint.BeltEntry}, this class
 * places a circle for each wheel (position from its transform, radius from its OBJ AABB), feeds
 * them to {@link BeltPath#compute}, threads the resulting perimeter through
 * {@link BeltBandGeometry#build}, and returns a flat list of quads.
 */
@Environment(EnvType.CLIENT)
public final class BeltMeshBuilder {

    /** Fallback wheel radius handed to the AABB radius lookup. */
    private static final float MIN_AXLE_RADIUS = 0.05f;

    private static final float UV_PER_METER = 1.0f;

    private BeltMeshBuilder() {
    }

    @Environment(EnvType.CLIENT)
    public record Quad(
            float[] p0, float[] p1, float[] p2, float[] p3,
            float arc0, float arc1,
            float[] normal) {
    }

    @Environment(EnvType.CLIENT)
    public record Band(List<Quad> quads, double totalArcLengthM) {
    }

    /** Per-process mesh cache. Keyed by (entityId, beltIndex); rebuilt when the cache key changes. */
    private static final Map<Long, CachedBand> CACHE = new HashMap<>();

    @Environment(EnvType.CLIENT)
    private record CachedBand(String key, Band band) { }

    /**
     * Drops the cached bands of entities the client world no longer holds; the entity id is the
     * key's high 32 bits.
     */
    static void pruneRemovedEntities(Map<Long, ?> cache) {
        class_638 world = class_310.method_1551().field_1687;
        if (world != null) cache.keySet().removeIf(k -> world.method_8469((int) (k >>> 32)) == null);
    }

    private static long packKey(int entityId, int beltIndex) {
        // The entity id fills the high 32 bits. The belt index is masked so a negative index
        // cannot sign-extend over the id, e.g. entityId 3, beltIndex 1 gives 0x0000000300000001.
        return ((long) entityId << 32) | (beltIndex & 0xFFFFFFFFL);
    }

    /**
     * Caches by entity id and belt index, only rebuilding when the wheel-part or wheel-transform
     * signature changes.
     */
    public static Band buildCached(int entityId, int beltIndex, Blueprint bp, PartRegistry registry,
                                   Blueprint.BeltEntry belt, Map<String, Matrix4f> transforms) {
        return buildCached(entityId, beltIndex, bp, registry, belt, transforms, nodeKey -> 0f);
    }

    public static Band buildCached(int entityId, int beltIndex, Blueprint bp, PartRegistry registry,
                                   Blueprint.BeltEntry belt, Map<String, Matrix4f> transforms,
                                   ToDoubleFunction<String> wheelOffsetY) {
        long packed = packKey(entityId, beltIndex);
        StringBuilder kb = new StringBuilder(cacheKey(belt, transforms, wheelOffsetY));
        for (String handle : belt.wheels()) {
            Blueprint.PartEntry entry = bp.parts().get(handle);
            kb.append(handle).append(':').append(entry == null ? "" : entry.part()).append(';');
        }
        String key = kb.toString();
        CachedBand hit = CACHE.get(packed);
        if (hit == null) pruneRemovedEntities(CACHE);
        // A hit needs the same signature, not just the same slot. On a mismatch the entry is
        // overwritten. A null band is stored too, so an unusable belt is not rebuilt until its
        // signature changes.
        if (hit != null && hit.key().equals(key)) {
            return hit.band();
        }
        Band built = build(bp, registry, belt, transforms, wheelOffsetY);
        CACHE.put(packed, new CachedBand(key, built));
        return built;
    }

    /**
     * Build the belt band for one track. Returns {@code null} if the belt has fewer than two
     * usable wheels.
     */
    public static Band build(Blueprint bp, PartRegistry registry, Blueprint.BeltEntry belt,
                             Map<String, Matrix4f> transforms) {
        return build(bp, registry, belt, transforms, nodeKey -> 0f);
    }

    /**
     * Build the belt band for one track. {@code wheelOffsetY} gives each wheel's suspension offset
     * along its local Y axis; it is rotated by the wheel transform before the wheel circle is placed.
     */
    public static Band build(Blueprint bp, PartRegistry registry, Blueprint.BeltEntry belt,
                             Map<String, Matrix4f> transforms, ToDoubleFunction<String> wheelOffsetY) {
        // A null offset function means every wheel sits at zero suspension offset.
        ToDoubleFunction<String> offsets = wheelOffsetY == null ? nodeKey -> 0f : wheelOffsetY;

        // Each wheel becomes a circle in the Y/Z plane: center from its transform plus the
        // suspension offset, radius from its OBJ AABB.
        List<BeltPath.Circle> circles = new ArrayList<>();
        // Kept in step with circles, so both lists hold one entry per usable wheel.
        List<Float> worldXs = new ArrayList<>();
        for (String handle : belt.wheels()) {
            Blueprint.PartEntry e = bp.parts().get(handle);
            if (e == null) continue;
            PartDef def = registry.resolve(e.part());
            if (def == null || !"wheel".equals(def.category())) continue;
            Matrix4f T = transforms.get(handle);
            if (T == null) continue;
            ObjMesh mesh = registry.getOrLoadMesh(def);
            if (mesh == null) continue;
            float radius = WheelSpin.radiusFromAabb(mesh.aabb(), MIN_AXLE_RADIUS);
            float offsetM = (float) offsets.applyAsDouble(handle);
            // A NaN or infinite offset would poison the circle center and every quad built from
            // it, so it falls back to zero.
            if (!Float.isFinite(offsetM)) offsetM = 0f;
            // transformDirection ignores translation, so the offset is only rotated into the
            // wheel's frame and then added to its translation.
            Vector3f p = T.transformDirection(new Vector3f(0f, offsetM, 0f), new Vector3f());
            float cy = T.m31() + p.y;
            float cz = T.m32() + p.z;
            circles.add(new BeltPath.Circle(cy, cz, radius));
            // The path is solved in 2D (Y/Z), so each wheel's X is kept aside to place the band
            // across the track.
            worldXs.add(T.m30());
        }
        if (circles.size() < 2) return null;

        // Center X — average the wheel positions and apply offsetX.
        float centerX = 0f;
        for (float x : worldXs) centerX += x;
        // At least two wheels reached this point, so this never divides by zero.
        centerX /= worldXs.size();
        centerX += (float) belt.offsetX();

        List<BeltPath.Point> path = BeltPath.compute(circles);
        if (path.size() < 2) return null;

        BeltBandGeometry.Band geom = BeltBandGeometry.build(path, centerX, belt.width(), belt.thickness());
        if (geom == null) return null;

        List<Quad> quads = new ArrayList<>(geom.quads().size());
        for (BeltBandGeometry.Quad q : geom.quads()) {
            quads.add(new Quad(q.p0(), q.p1(), q.p2(), q.p3(), q.arc0(), q.arc1(), q.normal()));
        }
        return new Band(quads, geom.totalArcLengthM());
    }

    /** Returns a signature that changes when the wheel set / their positions / belt config change. */
    public static String cacheKey(Blueprint.BeltEntry belt, Map<String, Matrix4f> transforms) {
        return cacheKey(belt, transforms, nodeKey -> 0f);
    }

    public static String cacheKey(Blueprint.BeltEntry belt, Map<String, Matrix4f> transforms,
                                  ToDoubleFunction<String> wheelOffsetY) {
        ToDoubleFunction<String> offsets = wheelOffsetY == null ? nodeKey -> 0f : wheelOffsetY;
        StringBuilder sb = new StringBuilder();
        // Values are rounded to millimetres, so sub-half-millimetre changes reuse the cached band,
        // e.g. width 0.4 becomes "w=400".
        sb.append("ox=").append(Math.round(belt.offsetX() * 1000.0))
            .append(";w=").append(Math.round(belt.width() * 1000.0))
            .append(";th=").append(Math.round(belt.thickness() * 1000.0))
            .append(';');
        for (String handle : belt.wheels()) {
            sb.append(handle).append('=');
            Matrix4f t = transforms.get(handle);
            // A missing transform still writes "handle=", so a transform appearing or disappearing
            // changes the signature.
            if (t != null) {
                sb.append(Math.round(t.m30() * 1000)).append(',')
                  .append(Math.round(t.m31() * 1000)).append(',')
                  .append(Math.round(t.m32() * 1000));
            }
            double offset = offsets.applyAsDouble(handle);
            if (!Double.isFinite(offset)) offset = 0d;
            // The offset is quantised to 5 mm steps, e.g. 0.012 gives "@sy2". Suspension travel
            // under about 2.5 mm therefore keeps the cached band.
            sb.append("@sy").append(Math.round(offset * 200)).append(';');
        }
        return sb.toString();
    }
}
