package com.braberex.wtmc.part;

import com.braberex.wtmc.combat.RayTriangle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.joml.Vector3f;

/**
 * An in-memory representation of a parsed Wavefront OBJ file.
 *
 * <p>Indices in {@link Face#positionIdx} etc are 1-based as in the OBJ source
 * format; indices outside the valid range are skipped when reading vertices.
 *
 * <p>Coordinate system: the parser does no axis swapping — vertex coordinates
 * are taken as they appear in the file.
 *
 * <p>UV convention: per the OBJ specification the V coordinate origin is at
 * the lower-left of the texture. {@link #flipV} defaults to true to signal
 * that V values need to be flipped by consumers.
 */
public final class ObjMesh {

    /**
     * x, y, z. Coordinates are taken verbatim from the OBJ file.
     */
    public final List<float[]> positions = new ArrayList<>();
    /** u, v. 2D texture coordinates as declared in the OBJ file. */
    public final List<float[]> texCoords = new ArrayList<>();
    /** x, y, z as declared in the OBJ file. */
    public final List<float[]> normals = new ArrayList<>();
    /** Insertion-ordered group name → group. */
    public final Map<String, Group> groups = new LinkedHashMap<>();
    /** Insertion-ordered material name → material. */
    public final Map<String, Material> materials = new LinkedHashMap<>();
    /** Whether V coordinates need to be flipped. */
    public boolean flipV = true;

    /**
     * Faces are appended in file order. currentMaterial holds the material that was active when
     * the group was last entered or switched, while each face keeps its own material.
     */
    public static final class Group {
        public final String name;
        public final List<Face> faces = new ArrayList<>();
        public String currentMaterial;
        public boolean visible = true;

        public Group(String name) { this.name = name; }

        /** Centroid of all face vertices in this group. */
        public float[] centroid(ObjMesh mesh) {
            // The result is cached on the first call and never recomputed, so faces or positions
            // added later are not reflected. Call it only once the mesh is complete.
            if (cachedCentroid != null) return cachedCentroid;
            // Sums are kept in double to limit rounding over many vertices. A vertex shared by
            // several faces is counted once per use, so two triangles sharing an edge weight those
            // two vertices twice.
            double sx = 0, sy = 0, sz = 0; int n = 0;
            for (Face f : faces) {
                for (int idx : f.positionIdx) {
                    // Zero, negative and past-the-end indices are skipped, not resolved. This
                    // includes the -1 the parser stores for unreadable indices.
                    if (idx <= 0 || idx > mesh.positions.size()) continue;
                    float[] p = mesh.positions.get(idx - 1);
                    sx += p[0]; sy += p[1]; sz += p[2]; n++;
                }
            }
            // With no usable vertex the centroid is the origin, and that result is cached too.
            if (n == 0) { cachedCentroid = new float[]{0,0,0}; return cachedCentroid; }
            cachedCentroid = new float[]{ (float)(sx/n), (float)(sy/n), (float)(sz/n) };
            return cachedCentroid;
        }
        private float[] cachedCentroid;

        /** Axis-aligned bounding box of the group's vertices. min = [minX, minY, minZ], max = [maxX, maxY, maxZ]. */
        public Aabb aabb(ObjMesh mesh) {
            // Same caching rule as centroid: the box is computed once from the faces present at
            // that moment.
            if (cachedAabb != null) return cachedAabb;
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
            boolean any = false;
            for (Face f : faces) {
                for (int idx : f.positionIdx) {
                    if (idx <= 0 || idx > mesh.positions.size()) continue;
                    float[] p = mesh.positions.get(idx - 1);
                    any = true;
                    if (p[0] < minX) minX = p[0];
                    if (p[1] < minY) minY = p[1];
                    if (p[2] < minZ) minZ = p[2];
                    if (p[0] > maxX) maxX = p[0];
                    if (p[1] > maxY) maxY = p[1];
                    if (p[2] > maxZ) maxZ = p[2];
                }
            }
            // A group with no usable vertex gets a zero-size box at the origin instead of the
            // infinite starting bounds.
            if (!any) { cachedAabb = new Aabb(0,0,0, 0,0,0); return cachedAabb; }
            cachedAabb = new Aabb(minX, minY, minZ, maxX, maxY, maxZ);
            return cachedAabb;
        }
        private Aabb cachedAabb;
    }

    /**
     * Immutable. Nothing checks that min is below max.
     */
    public static final class Aabb {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public Aabb(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
        public float centerX() { return (minX + maxX) / 2f; }
        public float centerY() { return (minY + maxY) / 2f; }
        public float centerZ() { return (minZ + maxZ) / 2f; }
        /** Half of the box's Y extent, clamped to at least {@code minRadius}. */
        public float radiusY(float minRadius) {
            // For minY = 1 and maxY = 4 this gives 1.5. With minRadius 2 the result is 2, so a
            // flat box never yields a zero radius.
            float r = (maxY - minY) / 2f;
            return Math.max(r, minRadius);
        }
    }

    /** A single polygon face. */
    public static final class Face {
        /**
         * Holds 1-based indices into positions, one per polygon corner. The three index arrays
         * have the same length when built by the parser.
         */
        public final int[] positionIdx;
        public final int[] texCoordIdx; // -1 where absent
        public final int[] normalIdx;   // -1 where absent
        public final String material;

        public Face(int[] positionIdx, int[] texCoordIdx, int[] normalIdx, String material) {
            this.positionIdx = positionIdx;
            this.texCoordIdx = texCoordIdx;
            this.normalIdx = normalIdx;
            this.material = material;
        }

        /**
         * Per-face normal data filled in by {@link NormalCalculator}.
         */
        public float[] computedFaceNormal;
        public float[][] computedVertexNormals;
    }

    public static final class Material {
        public final String name;
        /**
         * Stays white unless something sets it; the parser never does.
         */
        public float[] diffuse = {1.0f, 1.0f, 1.0f};
        public String mapKd;       // diffuse texture path
        public Material(String name) { this.name = name; }
    }

    /** Total number of faces across all groups. */
    public int totalFaceCount() {
        int n = 0;
        for (Group g : groups.values()) n += g.faces.size();
        return n;
    }

    /** Bounding box over all groups. */
    public Aabb aabb() {
        return aabb(name -> false);
    }

    /** Bounding box over the body groups only: skips {@code module_*} and {@code armor_*} groups. */
    public Aabb aabbExcludingModuleGroups() {
        // This must stay in step with isJudgementOnlyGroup. A null group name is never skipped.
        return aabb(name -> name != null && (name.startsWith("module_") || name.startsWith("armor_")));
    }

    /** Whether {@code groupName} starts with {@code module_} or {@code armor_}, and therefore is used for
     * judgement only. Matching is done on the exact {@code module_} / {@code armor_} prefix. */
    public static boolean isJudgementOnlyGroup(String groupName) {
        return groupName != null && (groupName.startsWith("module_") || groupName.startsWith("armor_"));
    }

    /** Bounding box that skips every {@code module_*} / {@code armor_*} group AND every group whose name is in
     * {@code extraExcludedGroups}; an empty / null set is equivalent to
     * {@link #aabbExcludingModuleGroups()}. */
    public Aabb aabbExcludingGroups(Set<String> extraExcludedGroups) {
        // Null is treated as an empty set, so the predicate needs no null check.
        Set<String> extra = extraExcludedGroups == null ? Set.of() : extraExcludedGroups;
        return aabb(name -> name != null &&
                (name.startsWith("module_") || name.startsWith("armor_") || extra.contains(name)));
    }

    /** Bounding box over a specific subset of non-empty groups selected by {@code includeGroup}. Each group's
     * cached {@link Group#aabb} is reused, then all group AABBs are unioned into one.
     *
     * <p>Returns a zero-size Aabb (`min == max == 0`) when no group matches. */
    public Aabb unionGroupAabb(Predicate<String> includeGroup) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (Group g : groups.values()) {
            // Empty groups are skipped before the predicate so their zero box at the origin cannot
            // stretch the union. A group with faces but no usable index still contributes that
            // zero box.
            if (g.faces.isEmpty()) continue;
            if (!includeGroup.test(g.name)) continue;
            Aabb a = g.aabb(this);
            any = true;
            if (a.minX < minX) minX = a.minX;
            if (a.minY < minY) minY = a.minY;
            if (a.minZ < minZ) minZ = a.minZ;
            if (a.maxX > maxX) maxX = a.maxX;
            if (a.maxY > maxY) maxY = a.maxY;
            if (a.maxZ > maxZ) maxZ = a.maxZ;
        }
        if (!any) return new Aabb(0, 0, 0, 0, 0, 0);
        return new Aabb(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Walks the vertices directly instead of using the per-group caches, so it reflects the
     * current faces on every call.
     */
    private Aabb aabb(Predicate<String> skipGroup) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (Group g : groups.values()) {
            if (skipGroup.test(g.name)) continue;
            for (Face f : g.faces) {
                for (int idx : f.positionIdx) {
                    if (idx <= 0 || idx > positions.size()) continue;
                    float[] p = positions.get(idx - 1);
                    any = true;
                    if (p[0] < minX) minX = p[0];
                    if (p[1] < minY) minY = p[1];
                    if (p[2] < minZ) minZ = p[2];
                    if (p[0] > maxX) maxX = p[0];
                    if (p[1] > maxY) maxY = p[1];
                    if (p[2] > maxZ) maxZ = p[2];
                }
            }
        }
        if (!any) return new Aabb(0, 0, 0, 0, 0, 0);
        return new Aabb(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Triangulated armor groups (those whose name starts with {@code armor_}),
     * fanned from each face's first vertex.
     *
     * <p>Results are cached per mesh instance.
     */
    public List<RayTriangle.ArmorTriangle> armorTriangles() {
        // Built once per mesh, so armor faces added later are not picked up.
        if (cachedArmorTriangles != null) return cachedArmorTriangles;
        List<RayTriangle.ArmorTriangle> result = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.name == null || !g.name.startsWith("armor_")) continue;
            for (Face f : g.faces) {
                int n = f.positionIdx.length;
                // Fewer than three corners cannot form a triangle.
                if (n < 3) continue;
                float[] p0 = vertexOf(f, 0);
                // Every fan triangle uses the first corner, so an unusable first corner drops the
                // whole face.
                if (p0 == null) continue;
                Vector3fLite v0 = new Vector3fLite(p0);
                // A fan gives n - 2 triangles: a quad a,b,c,d yields (a,b,c) and (a,c,d). An
                // unusable middle corner drops only the triangles that touch it.
                for (int i = 1; i < n - 1; i++) {
                    float[] pi = vertexOf(f, i);
                    float[] pi1 = vertexOf(f, i + 1);
                    if (pi == null || pi1 == null) continue;
                    // Each toVector3f call makes a new mutable Vector3f, so triangles never share
                    // a vector instance.
                    result.add(new RayTriangle.ArmorTriangle(
                            v0.toVector3f(),
                            new Vector3fLite(pi).toVector3f(),
                            new Vector3fLite(pi1).toVector3f(),
                            g.name));
                }
            }
        }
        cachedArmorTriangles = result;
        return result;
    }

    /** Whether the mesh contains any armor triangles. */
    public boolean hasArmorGroups() {
        // Calling this forces the armor triangulation to be built and cached.
        return !armorTriangles().isEmpty();
    }

    private List<RayTriangle.ArmorTriangle> cachedArmorTriangles;

    /**
     * Whether the mesh contains geometry in at least one group that is not judgement-only
     * (i.e. not {@code module_*} or {@code armor_*}).
     *
     * <p>Empty groups (zero faces) are NOT counted as real geometry.
     *
     * <p>Cached per mesh instance.
     */
    public boolean hasNonJudgementGeometry() {
        // A null Boolean means not yet computed. Once computed, the answer is fixed for this
        // instance.
        if (cachedHasNonJudgementGeometry != null) return cachedHasNonJudgementGeometry;
        boolean found = false;
        for (Group g : groups.values()) {
            if (g.faces.isEmpty()) continue;
            if (isJudgementOnlyGroup(g.name)) continue;
            found = true;
            break;
        }
        cachedHasNonJudgementGeometry = found;
        return found;
    }
    private Boolean cachedHasNonJudgementGeometry;

    private float[] vertexOf(Face f, int vIdx) {
        int pi = f.positionIdx[vIdx];
        if (pi <= 0 || pi > positions.size()) return null;
        // Returns the stored array itself, not a copy.
        return positions.get(pi - 1);
    }

    // ------------------------------------------------------------------------
    // Inner: small float[] to Vector3f bridge
    // ------------------------------------------------------------------------
    private static final class Vector3fLite {
        final float x, y, z;
        Vector3fLite(float[] p) { x = p[0]; y = p[1]; z = p[2]; }
        Vector3f toVector3f() { return new Vector3f(x, y, z); }
    }
}
