/*
 * Holds a parsed mesh in the OBJ style: shared position, texture and normal lists that faces index
 * 1-based, named groups of faces, and materials. Groups compute and cache their own centroid and
 * bounding box. The mesh builds bounding boxes over chosen groups, fan-triangulates armor groups
 * into a cached ArmorTriangle list for hit tests, and caches whether any geometry exists outside
 * module_ and armor_ groups. Every vertex lookup skips indices outside 1..positions.size(), so a
 * bad index shrinks a result instead of throwing. Only the armor cache is ever cleared, by
 * setExtraArmorGroups, so positions and faces should be complete before the first query.
 */
package com.braberex.wtmc.part;

import com.braberex.wtmc.combat.RayTriangle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.joml.Vector3f;

public final class ObjMesh {
    /** 顶点位置 (v)，面以 1-based 索引引用。元素类型 float[]{x, y, z} */
    public final List<float[]> positions = new ArrayList<>();
    /** 纹理坐标 (vt)，{u, v} */
    public final List<float[]> texCoords = new ArrayList<>();
    /** 法线 (vn)，{nx, ny, nz} */
    public final List<float[]> normals = new ArrayList<>();
    /** 命名分组（g name）→ 面列表 */
    public final Map<String, Group> groups = new LinkedHashMap<>();
    /** {@link #armorTriangles()} 缓存：首次调用时构建，之后复用。 */
    private List<RayTriangle.ArmorTriangle> cachedArmorTriangles;
    /** materials: name → 材质；默认白色 */
    public final Map<String, Material> materials = new LinkedHashMap<>();
    public boolean flipV = true;

    /**
     * Faces hold only indices, so centroid and aabb take the owning mesh to resolve them against
     * its positions list.
     */
    public static final class Group {
        public final String name;
        public final List<Face> faces = new ArrayList<>();
        /** 当前 usemtl 名（如果有） */
        public String currentMaterial = null;
        /** 是否可见。默认 true */
        public boolean visible = true;

        /** 首次调用时计算，之后复用。 */
        private float[] cachedCentroid;
        /** 首次调用时计算，之后复用。 */
        private Aabb cachedAabb;

        public Group(String name) {
            this.name = name;
        }

        /**
         * 组内所有面顶点的平均位置（重复引用的顶点重复计入）；无有效顶点时为原点。
         */
        public float[] centroid(ObjMesh mesh) {
            // The cache is filled on the first call and never reset, so faces added later, or a
            // different mesh argument, do not change the result.
            if (cachedCentroid != null) return cachedCentroid;
            double sx = 0, sy = 0, sz = 0;
            int n = 0;
            for (Face f : faces) {
                for (int idx : f.positionIdx) {
                    // Indices are 1-based as in OBJ files; zero, negative and past-the-end indices
                    // are skipped rather than throwing.
                    if (idx > 0 && idx <= mesh.positions.size()) {
                        float[] p = mesh.positions.get(idx - 1);
                        sx += p[0]; sy += p[1]; sz += p[2]; n++;
                    }
                }
            }
            // For example, a triangle at (0,0,0), (3,0,0) and (0,3,0) gives n=3 and centroid
            // (1,1,0). A vertex shared by two faces is counted twice, which pulls the average
            // toward it.
            if (n == 0) return cachedCentroid = new float[]{0, 0, 0};
            return cachedCentroid = new float[]{(float) (sx / n), (float) (sy / n), (float) (sz / n)};
        }

        /**
         * 组内顶点的包围盒；无有效顶点时为零盒。
         */
        public Aabb aabb(ObjMesh mesh) {
            if (cachedAabb != null) return cachedAabb;
            // Starting at plus and minus infinity lets the first valid vertex set both bounds. The
            // any flag catches the case where no vertex arrives, which would otherwise leave an
            // inverted infinite box.
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
            boolean any = false;
            for (Face f : faces) {
                for (int idx : f.positionIdx) {
                    if (idx > 0 && idx <= mesh.positions.size()) {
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
            }
            if (!any) return cachedAabb = new Aabb(0, 0, 0, 0, 0, 0);
            return cachedAabb = new Aabb(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * 轴对齐包围盒。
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
        /**
         * Half the vertical extent, floored at minRadius. For example, minY=1 and maxY=2 give 0.5,
         * so radiusY(0.75) returns 0.75.
         */
        public float radiusY(float minRadius) {
            float r = (maxY - minY) / 2f;
            return Math.max(r, minRadius);
        }
    }

    public static final class Face {
        public final int[] positionIdx;
        public final int[] texCoordIdx;
        public final int[] normalIdx;
        public final String material;
        public float[] computedFaceNormal;
        public float[][] computedVertexNormals;
        public Face(int[] pos, int[] uv, int[] nor, String mat) {
            this.positionIdx = pos;
            this.texCoordIdx = uv;
            this.normalIdx = nor;
            this.material = mat;
        }
    }

    public static final class Material {
        public final String name;
        public float[] diffuse = {1f, 1f, 1f};
        public String mapKd = null;
        public Material(String name) { this.name = name; }
    }

    public int totalFaceCount() {
        int n = 0;
        for (Group g : groups.values()) n += g.faces.size();
        return n;
    }

    /** 所有组的包围盒。 */
    public Aabb aabb() {
        // The predicate never skips, so every group counts, including judgement-only ones.
        return aabb(name -> false);
    }

    /**
     * 不含 {@code module_*} 与 {@code armor_*} 组的包围盒。
     */
    public Aabb aabbExcludingModuleGroups() {
        // These prefixes repeat the test in isJudgementOnlyGroup, so a change to one must be made
        // in the other as well.
        return aabb(name -> name != null
                && (name.startsWith("module_") || name.startsWith("armor_")));
    }

    /**
     * {@code module_*} 与 {@code armor_*} 组只用于判定。
     */
    public static boolean isJudgementOnlyGroup(String groupName) {
        return groupName != null
                && (groupName.startsWith("module_") || groupName.startsWith("armor_"));
    }

    /**
     * 不含 {@code module_*}、{@code armor_*} 及额外指定组的包围盒。
     */
    public Aabb aabbExcludingGroups(Set<String> extraExcludedGroups) {
        // A null set counts as empty, which leaves only the two prefixes excluded.
        Set<String> extra = extraExcludedGroups == null ? Set.of() : extraExcludedGroups;
        return aabb(name -> name != null
                && (name.startsWith("module_") || name.startsWith("armor_") || extra.contains(name)));
    }

    /**
     * {@code includeGroup} 选中的非空组的包围盒并集；没有时为零盒。
     */
    public Aabb unionGroupAabb(Predicate<String> includeGroup) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (Group g : groups.values()) {
            // This unions the cached per-group boxes rather than raw vertices. A group whose faces
            // have no valid index still adds its zero box, which stretches the union to include
            // the origin.
            if (g.faces.isEmpty() || !includeGroup.test(g.name)) continue;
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
     * The box covers every valid vertex of the groups the predicate keeps, and is the zero box
     * when none is found. Null group names reach the predicate too.
     */
    private Aabb aabb(Predicate<String> skipGroup) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (Group g : groups.values()) {
            if (skipGroup.test(g.name)) continue;
            for (Face f : g.faces) {
                for (int idx : f.positionIdx) {
                    if (idx > 0 && idx <= positions.size()) {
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
        }
        if (!any) return new Aabb(0, 0, 0, 0, 0, 0);
        return new Aabb(minX, minY, minZ, maxX, maxY, maxZ);
    }

    // ---- 装甲判定 ----

    /** 除 "armor_" 前缀外也算作装甲的组名。 */
    private Set<String> extraArmorGroupNames = Set.of();

    /**
     * 设置额外的装甲组名，并清空装甲三角形缓存。
     */
    public void setExtraArmorGroups(Set<String> names) {
        // Set.copyOf takes a snapshot and throws on null elements. Clearing the cache makes the
        // next armorTriangles call rebuild with the new names.
        this.extraArmorGroupNames = names == null ? Set.of() : Set.copyOf(names);
        this.cachedArmorTriangles = null;
    }

    /**
     * 装甲组所有面扇形三角化后的三角形列表（带组名），结果缓存。
     */
    public List<RayTriangle.ArmorTriangle> armorTriangles() {
        // The same list object is returned on every call until setExtraArmorGroups clears the
        // cache, so callers share it.
        if (cachedArmorTriangles != null) return cachedArmorTriangles;
        List<RayTriangle.ArmorTriangle> result = new ArrayList<>();
        for (Group g : groups.values()) {
            // 装甲组：armor_ 前缀或额外指定
            if (g.name == null) continue;
            // Names are matched exactly: either the armor_ prefix or membership in the extra set.
            boolean isArmor = g.name.startsWith("armor_") || extraArmorGroupNames.contains(g.name);
            if (!isArmor) continue;
            for (Face f : g.faces) {
                int n = f.positionIdx.length;
                // A face with fewer than three indices cannot form a triangle and is dropped.
                if (n < 3) continue;
                // 以第 0 个顶点为扇心
                float[] p0 = vertexOf(f, 0); if (p0 == null) continue;
                Vector3fLite v0 = new Vector3fLite(p0);
                // A fan from vertex 0 gives a face with n vertices n-2 triangles (0,i,i+1); for
                // example, a quad 0,1,2,3 gives (0,1,2) and (0,2,3). A triangle with an invalid
                // vertex is skipped on its own, and the rest of the fan is kept.
                for (int i = 1; i < n - 1; i++) {
                    float[] pi = vertexOf(f, i);
                    float[] pi1 = vertexOf(f, i + 1);
                    if (pi == null || pi1 == null) continue;
                    // Each triangle gets fresh Vector3f objects, so it shares no state with the
                    // arrays in positions.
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

    /** 是否有装甲三角形。 */
    public boolean hasArmorGroups() {
        // A first call triggers the full triangulation and fills the cache as a side effect.
        return !armorTriangles().isEmpty();
    }

    /**
     * 是否存在非 {@link #isJudgementOnlyGroup} 的非空组（结果缓存）。
     */
    private Boolean cachedHasNonJudgementGeometry;

    public boolean hasNonJudgementGeometry() {
        // The result is cached on the first call and never reset. A group counts if it has any
        // face, even one whose indices are all invalid.
        if (cachedHasNonJudgementGeometry != null) return cachedHasNonJudgementGeometry;
        boolean found = false;
        for (Group g : groups.values()) {
            if (g.faces.isEmpty()) continue;
            if (!isJudgementOnlyGroup(g.name)) {
                found = true;
                break;
            }
        }
        return cachedHasNonJudgementGeometry = found;
    }

    // ---- 辅助 ----

    private float[] vertexOf(Face f, int vIdx) {
        // The shared array from positions is returned, not a copy, so callers must not write into
        // it.
        int pi = f.positionIdx[vIdx];
        if (pi > 0 && pi <= positions.size()) {
            return positions.get(pi - 1);
        }
        return null;
    }

    /** float[3] 到 Vector3f 的简单包装。 */
    private static final class Vector3fLite {
        final float x, y, z;
        /**
         * The three components are copied at construction, so later writes to the source array do
         * not reach the Vector3f.
         */
        Vector3fLite(float[] p) { x = p[0]; y = p[1]; z = p[2]; }
        Vector3f toVector3f() { return new Vector3f(x, y, z); }
    }
}
