package com.braberex.wtmc.vehicle;

import com.braberex.wtmc.blueprint.Blueprint;
import com.braberex.wtmc.part.ObjMesh;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartRegistry;

import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pure hull-geometry helpers bridging the part world (OBJ-local) and
 * {@link ShipPhysics}'s body-local sample input. No Minecraft imports.
 *
 * <ol>
 *   <li>{@link #hullLocalGeometry(Blueprint, PartRegistry)} — aggregate hull
 *       AABB across every {@code category=hull} part in the blueprint, then
 *       derive a few body-local sample points from it.</li>
 *   <li>{@link #submersionFraction(double, double, double)} — turn a single
 *       sample's world-Y against a world surface Y into a {@code [0, 1]}
 *       lerp.</li>
 *   <li>{@link #worldPointFor(Vector3f, double, double, double, float)} — place
 *       a body-local point in the world using the entity position and yaw.</li>
 * </ol>
 */
public final class ShipSampling {

    private ShipSampling() {}

    /** Floor for the draft span so the submersion math never divides by zero. */
    private static final double MIN_DRAFT_SPAN_M = 0.1;

    /**
     * Scan the blueprint's hull parts and build hull-local sample points and
     * a draft-span estimate.
     *
     * Returns a record containing
     * <ul>
     *   <li>{@code localPoints}: the four corners and the centre of the hull
     *       footprint, at the hull's mid-height, each with submersion 0.5.</li>
     *   <li>{@code draftSpanM}: full hull height (m). Used by
     *       {@link #submersionFraction} to map world Y to a depth fraction.</li>
     * </ul>
     */
    public static Geometry hullLocalGeometry(Blueprint bp, PartRegistry registry) {
        // Empty points make ShipPhysics treat the body as out of water.
        if (bp == null || registry == null) return new Geometry(List.of(), MIN_DRAFT_SPAN_M);

        // The transforms are solved fresh on every call.
        Map<String, Matrix4f> transforms =
                com.braberex.wtmc.vehicle.PartTransformResolver.resolve(bp, registry);

        // These sentinel extremes are never returned; the any flag gates the result.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;

        for (Map.Entry<String, Blueprint.PartEntry> e : bp.parts().entrySet()) {
            String nodeKey = e.getKey();
            PartDef def = registry.resolve(e.getValue().part());
            // Only hull-category parts count. Unresolved definitions, missing transforms and
            // missing meshes are skipped.
            if (def == null || !"hull".equals(def.category())) continue;
            Matrix4f m = transforms.get(nodeKey);
            if (m == null) continue;
            ObjMesh mesh = registry.getOrLoadMesh(def);
            if (mesh == null) continue;
            com.braberex.wtmc.part.ObjMesh.Aabb lb = mesh.aabbExcludingModuleGroups();
            // Transform the 8 AABB corners into model frame and re-take
            // the axis-aligned bbox. Conservative.
            for (int cx = 0; cx < 2; cx++) {
                for (int cy = 0; cy < 2; cy++) {
                    for (int cz = 0; cz < 2; cz++) {
                        float lx = cx == 0 ? lb.minX : lb.maxX;
                        float ly = cy == 0 ? lb.minY : lb.maxY;
                        float lz = cz == 0 ? lb.minZ : lb.maxZ;
                        org.joml.Vector3f w = m.transformPosition(
                                new org.joml.Vector3f(lx, ly, lz), new org.joml.Vector3f());
                        if (w.x < minX) minX = w.x;
                        if (w.x > maxX) maxX = w.x;
                        if (w.y < minY) minY = w.y;
                        if (w.y > maxY) maxY = w.y;
                        if (w.z < minZ) minZ = w.z;
                        if (w.z > maxZ) maxZ = w.z;
                        any = true;
                    }
                }
            }
        }
        if (!any) return new Geometry(List.of(), MIN_DRAFT_SPAN_M);

        // All five points sit at the box's mid-height, so a waterline there reads 0.5 on each.
        float bodyCenterY = (minY + maxY) / 2.0f;

        // Four corners and the centre of the hull footprint, at the hull's mid-height.
        List<ShipPhysics.SamplePoint> points = List.of(
                new ShipPhysics.SamplePoint(new Vector3f(minX, bodyCenterY, minZ), 0.5),
                new ShipPhysics.SamplePoint(new Vector3f(minX, bodyCenterY, maxZ), 0.5),
                new ShipPhysics.SamplePoint(new Vector3f(maxX, bodyCenterY, minZ), 0.5),
                new ShipPhysics.SamplePoint(new Vector3f(maxX, bodyCenterY, maxZ), 0.5),
                new ShipPhysics.SamplePoint(new Vector3f((minX + maxX) / 2, bodyCenterY, (minZ + maxZ) / 2), 0.5)
        );

        // A flat hull with zero height still gets a span of 0.1.
        return new Geometry(points, Math.max(MIN_DRAFT_SPAN_M, maxY - minY));
    }

    /**
     * Convert a body-local sample's absolute world-Y against the world water
     * surface Y into a {@code [0, 1]} submersion fraction. {@code 0} = fully
     * above water, {@code 1} = fully below.
     *
     * @param pointWorldY      samples world-Y.
     * @param waterSurfaceWorldY  the water level the caller observed; NaN means no water.
     * @param draftSpanM       {@link Geometry#draftSpanM()} for the hull.
     */
    public static double submersionFraction(double pointWorldY, double waterSurfaceWorldY, double draftSpanM) {
        // NaN means no water, which reads as fully dry.
        if (Double.isNaN(waterSurfaceWorldY)) return 0.0;
        double span = Math.max(MIN_DRAFT_SPAN_M, draftSpanM);
        // Submersion fraction = (depthBelowSurface + span/2) / span. Bounded so
        // samples well above water paint 0 and well below paint 1.
        double depthBelowSurface = waterSurfaceWorldY - pointWorldY;
        // The point at the surface reads 0.5. Example: with span 2 and water at 64, y 63 reads 1.0
        // and y 65 reads 0.0.
        double fraction = 0.5 + depthBelowSurface / span;
        return Math.max(0.0, Math.min(1.0, fraction));
    }

    /**
     * Rotate a body-local point by yaw and offset it by the entity position,
     * giving world coordinates {x, y, z}.
     */
    public static double[] worldPointFor(Vector3f localPos, double entityX, double entityY, double entityZ, float yawDeg) {
        // Only yaw is applied; pitch and roll are ignored, and y is a plain offset. Example: yaw
        // 90 maps local (1, 0, 0) to an offset of (0, 0, 1).
        double yawRad = Math.toRadians(yawDeg);
        double cos = Math.cos(yawRad), sin = Math.sin(yawRad);
        double wx = entityX + (localPos.x * cos - localPos.z * sin);
        double wz = entityZ + (localPos.x * sin + localPos.z * cos);
        double wy = entityY + localPos.y;
        return new double[]{ wx, wy, wz };
    }

    /**
     * Aggregated output of {@link #hullLocalGeometry(Blueprint, PartRegistry)}.
     *
     * @param localPoints body-local hull sample points.
     * @param draftSpanM  hull height in metres; clamped to a floor of
     *                    {@link #MIN_DRAFT_SPAN_M} so a flat hull can't
     *                    divide by zero downstream.
     */
    public record Geometry(List<ShipPhysics.SamplePoint> localPoints, double draftSpanM) {}
}
