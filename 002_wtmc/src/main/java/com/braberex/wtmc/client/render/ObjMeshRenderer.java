package com.braberex.wtmc.client.render;

import com.braberex.wtmc.part.MeshBaker;
import com.braberex.wtmc.part.MobilitySpinGroups;
import com.braberex.wtmc.part.ObjMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * Per-{@link ObjMesh.Group} renderer.
 *
 * <ul>
 *   <li><b>Static groups</b> (no {@link GroupTransform}) emit through the pre-baked
 *       arrays from {@link MeshBakeCache} &mdash;one vertex chain per baked vertex.</li>
 *   <li><b>Animated groups</b> walk {@code g.faces} because their matrix /
 *       UV offset changes per frame.</li>
 * </ul>
 *
 * <p>All emission happens inside the queue's custom-submit callback.
 */
@Environment(EnvType.CLIENT)
public final class ObjMeshRenderer {

    /** Per-group animated transform. Either a model-space matrix (extraMatrix)
     *  or a per-vertex UV offset (du, dv). Null {@link GroupTransform} ⇒ static group. */
    @Environment(EnvType.CLIENT)
    public record GroupTransform(Matrix4f extraMatrix, float du, float dv) {
        public static GroupTransform ofMatrix(Matrix4f m) { return new GroupTransform(m, 0f, 0f); }
        /**
         * A null matrix selects the UV-only branch of renderAnimatedGroup, with no pose push.
         */
        public static GroupTransform ofUvOffset(float du, float dv) { return new GroupTransform(null, du, dv); }
    }

    /** Per-frame fetcher returning the animation transform for a named group, or
     *  null if the group is static. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface GroupTransforms {
        GroupTransform forGroup(String groupName);
    }

    /** Tint vectors used by {@link #render}. {@link #TINT_NONE} is the default
     *  (no darkening); {@link #TINT_DESTROYED} renders a destroyed part dark grey.
     *  Callers MUST NOT mutate the array. */
    public static final float[] TINT_NONE      = {1f, 1f, 1f};
    /**
     * These arrays are shared by every caller, so any write would change every later draw.
     */
    public static final float[] TINT_DESTROYED = {0.25f, 0.25f, 0.25f};

    /** Render every visible, non-empty group in {@code mesh} under the current
     *  {@code matrices} pose. */
    public static void render(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                              class_11659 queue, int light) {
        render(mesh, texture, matrices, queue, light, null);
    }

    /** Render every visible, non-empty group in {@code mesh} under the current
     *  {@code matrices} pose, optionally applying {@code transforms} per group. */
    public static void render(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                              class_11659 queue, int light,
                              GroupTransforms transforms) {
        render(mesh, texture, matrices, queue, light, transforms, TINT_NONE);
    }

    /** Tinted variant — multiplies {@code tint} into every emitted vertex's RGB
     *  channels. */
    public static void render(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                              class_11659 queue, int light,
                              GroupTransforms transforms,
                              float[] tint) {
        render(mesh, texture, matrices, queue, light, transforms, tint, null);
    }

    /** Full variant — adds {@code skipGroup}, a per-call exclusion predicate
     *  used by callers that handle a subset of groups separately (e.g. via
     *  {@link #renderOnlyAnimatedGroups}). */
    public static void render(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                              class_11659 queue, int light,
                              GroupTransforms transforms,
                              float[] tint, Predicate<String> skipGroup) {
        if (mesh == null) return;
        class_1921 layer = layerFor(texture);
        // A null tint draws untinted rather than failing in the emitters.
        float[] appliedTint = tint != null ? tint : TINT_NONE;
        Map<String, MeshBaker.Baked> baked = MeshBakeCache.getOrBuild(mesh);
        for (ObjMesh.Group g : mesh.groups.values()) {
            if (!g.visible || g.faces.isEmpty()) continue;
            // Judgement-only groups are never drawn.
            if (ObjMesh.isJudgementOnlyGroup(g.name)) continue;
            // The caller's exclusion is applied after the visibility, empty and judgement-only
            // filters.
            if (skipGroup != null && skipGroup.test(g.name)) continue;

            // A group is animated only when the fetcher returns non-null for it; without a fetcher
            // every group takes the baked path.
            GroupTransform gt = transforms != null ? transforms.forGroup(g.name) : null;
            if (gt == null) {
                MeshBaker.Baked b = baked.get(g.name);
                // Groups without baked data are skipped.
                if (b == null) continue;
                // b is captured because emission runs later, inside the queue's submit callback.
                queue.method_73483(matrices, layer, (matrixEntry, vc) ->
                        emitBaked(b, matrixEntry, vc, light, appliedTint, 1f));
            } else {
                // Animated group: per-frame matrix push + per-Face emit.
                renderAnimatedGroup(mesh, g, gt, texture, matrices, queue, light, layer, appliedTint);
            }
        }
    }

    /** Render ONLY the animated groups in {@code mesh}: track-scroll groups
     *  ({@link MobilitySpinGroups#isTrackScrollGroup}) plus any names in
     *  {@code extraTrackScroll}, and only those with a transform. Static groups
     *  are never emitted from this method.
     *
     *  @param tint per-channel multiplier — pass {@link ObjMeshRenderer#TINT_DESTROYED}
     *             for destroyed parts, {@link ObjMeshRenderer#TINT_NONE} otherwise. */
    public static void renderOnlyAnimatedGroups(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                                                class_11659 queue, int light,
                                                GroupTransforms transforms,
                                                float[] tint) {
        renderOnlyAnimatedGroups(mesh, texture, matrices, queue, light, transforms, tint, null);
    }

    /** Variant with {@code skipGroup}, which subtracts groups the caller already
     *  emitted. */
    public static void renderOnlyAnimatedGroups(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                                                class_11659 queue, int light,
                                                GroupTransforms transforms,
                                                float[] tint,
                                                Predicate<String> skipGroup) {
        renderOnlyAnimatedGroups(mesh, texture, matrices, queue, light, transforms, tint, skipGroup, null);
    }

    /** Full variant — {@code extraTrackScroll} extends the default
     *  {@link MobilitySpinGroups#isTrackScrollGroup} predicate so further group
     *  names also pass the animated-group gate. */
    public static void renderOnlyAnimatedGroups(ObjMesh mesh, class_2960 texture, class_4587 matrices,
                                                class_11659 queue, int light,
                                                GroupTransforms transforms,
                                                float[] tint,
                                                Predicate<String> skipGroup,
                                                Set<String> extraTrackScroll) {
        // Without transforms no group can pass the transform check, so nothing would be drawn.
        if (mesh == null || transforms == null) return;
        class_1921 layer = layerFor(texture);
        float[] appliedTint = tint != null ? tint : TINT_NONE;
        for (ObjMesh.Group g : mesh.groups.values()) {
            if (!g.visible || g.faces.isEmpty()) continue;
            // Only emit groups in the animated family that are not excluded by
            // skipGroup. Groups missing from `transforms` are skipped too.
            //
            // Family check ORs the track-scroll default with the caller's
            // extra set.
            boolean isTrackScroll = MobilitySpinGroups.isTrackScrollGroup(g.name)
                    || (extraTrackScroll != null && extraTrackScroll.contains(g.name));
            if (!isTrackScroll) continue;
            if (skipGroup != null && skipGroup.test(g.name)) continue;
            GroupTransform gt = transforms.forGroup(g.name);
            if (gt == null) continue;
            // Each group is routed through this method only when it is in the track-scroll family,
            // is not excluded, and has a transform.
            renderAnimatedGroup(mesh, g, gt, texture, matrices, queue, light, layer, appliedTint);
        }
    }

    /** Single-alpha x-ray: every group is drawn with the colour the caller's
     *  {@link GroupColors} fetcher returns for its name, at {@code alpha}.
     *
     *  <p>{@code groupColors} returns RGB floats in [0,1].
     *
     *  @param groupColors per-group colour fetcher, or null to skip the draw entirely. */
    public static void renderXray(ObjMesh mesh,
                                  class_4587 matrices, class_11659 queue, int light,
                                  GroupColors groupColors, float alpha) {
        // The single-alpha variant passes no module colours, so module_ groups are never drawn
        // through it.
        renderXray(mesh, matrices, queue, light, groupColors, null, alpha, alpha, alpha);
    }

    /** Three-layer x-ray split: distinct alphas for visible, armor and module
     *  groups. Module groups are only drawn when {@code moduleColors} is given. */
    public static void renderXray(ObjMesh mesh,
                                  class_4587 matrices, class_11659 queue, int light,
                                  GroupColors heatmapColors,
                                  ModuleColors moduleColors,
                                  float visibleAlpha, float armorAlpha, float moduleAlpha) {
        if (mesh == null || heatmapColors == null) return;
        // The x-ray layer ignores the mesh's own texture; every group uses the same layer.
        class_1921 layer = class_12249.method_76000(XRAY_LAYER_TEXTURE);
        // Three batched group lists — one per render-alpha layer.
        List<ObjMesh.Group> visibleBatch = new ArrayList<>();
        List<ObjMesh.Group> armorBatch   = new ArrayList<>();
        List<ObjMesh.Group> moduleBatch  = new ArrayList<>();
        for (ObjMesh.Group g : mesh.groups.values()) {
            if (!g.visible || g.faces.isEmpty()) continue;
            // Prefix checks skip null names, so an unnamed group falls into the visible batch.
            if (g.name != null && g.name.startsWith("armor_")) {
                armorBatch.add(g); continue;
            }
            if (g.name != null && g.name.startsWith("module_")) {
                moduleBatch.add(g); continue;
            }
            visibleBatch.add(g);
        }
        // When no group qualifies, no submit callback is queued at all.
        if (visibleBatch.isEmpty() && armorBatch.isEmpty() && moduleBatch.isEmpty()) return;

        // One custom submit for all three layers — per-vertex alpha + color lets
        // each group keep its own disposition.
        queue.method_73483(matrices, layer, (matrixEntry, vc) -> {
            // The batches are emitted in a fixed order: visible, then armor, then modules.
            for (ObjMesh.Group group : visibleBatch) {
                float[] color = heatmapColors.colorForGroup(group.name);
                // Zero UV offsets: x-ray draws never scroll.
                emitFaces(group.faces, mesh, matrixEntry, vc, light, 0f, 0f, color, visibleAlpha);
            }
            for (ObjMesh.Group group : armorBatch) {
                float[] color = heatmapColors.colorForGroup(group.name);
                emitFaces(group.faces, mesh, matrixEntry, vc, light, 0f, 0f, color, armorAlpha);
            }
            // Module groups are collected regardless, but they are dropped here when no module
            // colours were given.
            if (moduleColors != null) {
                for (ObjMesh.Group group : moduleBatch) {
                    float[] color = moduleColors.colorForModuleGroup(group.name);
                    // A null colour leaves that module group undrawn rather than failing.
                    if (color == null) continue;
                    emitFaces(group.faces, mesh, matrixEntry, vc, light, 0f, 0f, color, moduleAlpha);
                }
            }
        });
    }

    /** Per-group colour fetcher consumed by {@link #renderXray}. Returns the RGB
     *  colour to use for {@code groupName}. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface GroupColors {
        float[] colorForGroup(String groupName);
    }

    /** Per-module colour fetcher for the module x-ray layer. Only consulted for
     *  groups whose name starts with {@code module_}; {@code null} skips the group. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ModuleColors {
        float[] colorForModuleGroup(String groupName);
    }

    /** Texture the x-ray layer is built from. */
    private static final class_2960 XRAY_LAYER_TEXTURE =
            class_2960.method_60655("minecraft", "textures/block/iron_block.png");

    /** Per-group animated emitter. Pushes the animated matrix (pose) or no matrix
     *  (UV-only), then emits faces using the group's UV offset. */
    private static void renderAnimatedGroup(ObjMesh mesh, ObjMesh.Group g, GroupTransform gt,
                                            class_2960 texture, class_4587 matrices,
                                            class_11659 queue, int light,
                                            class_1921 layer, float[] tint) {
        Matrix4f extra = gt.extraMatrix();
        if (extra == null) {
            // UV-only animation needs no matrix and is submitted under the caller's current pose.
            queue.method_73483(matrices, layer, (matrixEntry, vc) ->
                    emitFaces(g.faces, mesh, matrixEntry, vc, light, gt.du(), gt.dv(), tint, 1.0f));
            return;
        }
        // Animated matrix: push, submit, pop.
        matrices.method_22903();
        matrices.method_34425(extra);
        queue.method_73483(matrices, layer, (matrixEntry, vc) ->
                emitFaces(g.faces, mesh, matrixEntry, vc, light, gt.du(), gt.dv(), tint, 1.0f));
        matrices.method_22909();
    }

    /** Fallback texture used when the caller passes no texture. */
    private static final class_2960 FALLBACK_TEXTURE =
            class_2960.method_60655("minecraft", "textures/block/iron_block.png");
    private static final class_1921 FALLBACK_LAYER = class_12249.method_75982(FALLBACK_TEXTURE);

    /** Per-texture layer cache, so each texture resolves its layer once. */
    private static final Map<class_2960, class_1921> LAYER_CACHE = new ConcurrentHashMap<>();

    private static class_1921 layerFor(class_2960 texture) {
        if (texture == null) return FALLBACK_LAYER;
        // computeIfAbsent resolves each texture's layer once, even when callers race.
        return LAYER_CACHE.computeIfAbsent(texture, class_12249::method_75994);
    }

    /** Walk pre-baked arrays, one vertex chain per vertex.
     *  {@code tint} multiplies into the per-vertex RGB channels; pass
     *  {@link #TINT_NONE} for the default white path. */
    private static void emitBaked(MeshBaker.Baked b,
                                  class_4587.class_4665 entry, class_4588 vc, int light,
                                  float[] tint, float alpha) {
        // Pre-multiply tint * 255 once per call so the inner loop just casts.
        int r = (int)(255f * tint[0]);
        int g = (int)(255f * tint[1]);
        int bl = (int)(255f * tint[2]);
        int a = (int)(255f * alpha);
        float[] pos = b.positions;
        float[] uv = b.uvs;
        float[] nrm = b.normals;
        int vCount = b.vertexCount();
        for (int v = 0; v < vCount; v++) {
            // Positions and normals hold 3 floats per vertex and UVs hold 2, so vertex 5 reads
            // pos[15..17] and uv[10..11].
            int pi = v * 3, ti = v * 2;
            // Baked UVs are used as stored; no du/dv offset or flipV is applied on this path.
            vc.method_56824(entry, pos[pi], pos[pi + 1], pos[pi + 2])
              .method_1336(r, g, bl, a)
              .method_22913(uv[ti], uv[ti + 1])
              .method_22922(class_4608.field_21444)
              .method_60803(light)
              .method_60831(entry, nrm[pi], nrm[pi + 1], nrm[pi + 2]);
        }
    }

    /** Per-face walk: quads are emitted as-is, larger polygons are fanned into
     *  quads with the last vertex doubled. */
    private static void emitFaces(List<ObjMesh.Face> faces, ObjMesh mesh,
                                  class_4587.class_4665 entry, class_4588 vc, int light,
                                  float du, float dv, float[] tint, float alpha) {
        for (ObjMesh.Face face : faces) {
            int n = face.positionIdx.length;
            // Points and lines (fewer than 3 indices) are not drawn.
            if (n < 3) continue;
            if (n == 4) {
                pushVertex(face, 0, mesh, entry, vc, light, du, dv, tint, alpha);
                pushVertex(face, 1, mesh, entry, vc, light, du, dv, tint, alpha);
                pushVertex(face, 2, mesh, entry, vc, light, du, dv, tint, alpha);
                pushVertex(face, 3, mesh, entry, vc, light, du, dv, tint, alpha);
            } else {
                // Fan from vertex 0. A pentagon gives (0,1,2), (0,2,3) and (0,3,4), which is 12
                // vertices in all; a triangle becomes one padded quad 0,1,2,2.
                for (int i = 1; i < n - 1; i++) {
                    int a = 0, b = i, c = i + 1;
                    pushVertex(face, a, mesh, entry, vc, light, du, dv, tint, alpha);
                    pushVertex(face, b, mesh, entry, vc, light, du, dv, tint, alpha);
                    pushVertex(face, c, mesh, entry, vc, light, du, dv, tint, alpha);
                    // Repeating c pads the triangle to four vertices so it matches the quad
                    // emission above.
                    pushVertex(face, c, mesh, entry, vc, light, du, dv, tint, alpha);
                }
            }
        }
    }

    /** Used when an OBJ vertex references an out-of-range index. Avoids
     *  per-vertex {@code new float[]} garbage. */
    private static final float[] FALLBACK_POS    = {0f, 0f, 0f};
    private static final float[] FALLBACK_UV     = {0f, 0f};
    private static final float[] FALLBACK_NORMAL = {0f, 1f, 0f};

    private static void pushVertex(ObjMesh.Face face, int vIdx, ObjMesh mesh,
                                   class_4587.class_4665 entry, class_4588 vc, int light,
                                   float du, float dv, float[] tint, float alpha) {
        int pi = face.positionIdx[vIdx];
        // texCoordIdx and normalIdx must have at least as many entries as positionIdx; these reads
        // are not bounds-checked.
        int ti = face.texCoordIdx[vIdx];
        int ni = face.normalIdx[vIdx];

        // OBJ indices are 1-based: index 1 reads element 0. Zero, negative and too-large indices
        // fall back to the shared constants.
        float[] pos = (pi > 0 && pi <= mesh.positions.size()) ? mesh.positions.get(pi - 1) : FALLBACK_POS;
        float[] uv  = (ti > 0 && ti <= mesh.texCoords.size()) ? mesh.texCoords.get(ti - 1) : FALLBACK_UV;
        float[] nrm;
        // Normal priority: the file's normal first, then the face's computed normal, then straight
        // up.
        if (ni > 0 && ni <= mesh.normals.size()) {
            nrm = mesh.normals.get(ni - 1);
        } else if (face.computedVertexNormals != null && vIdx < face.computedVertexNormals.length
                && face.computedVertexNormals[vIdx] != null) {
            nrm = face.computedVertexNormals[vIdx];
        } else {
            nrm = FALLBACK_NORMAL;
        }

        float u = uv[0] + du;
        // flipV mirrors v before the offset: uv[1] = 0.2 with dv = 0.1 gives 0.9.
        float v = (mesh.flipV ? (1f - uv[1]) : uv[1]) + dv;

        int r = (int)(255f * tint[0]), g = (int)(255f * tint[1]), b = (int)(255f * tint[2]);
        int a = (int)(255f * alpha);

        vc.method_56824(entry, pos[0], pos[1], pos[2])
          .method_1336(r, g, b, a)
          .method_22913(u, v)
          .method_22922(class_4608.field_21444)
          .method_60803(light)
          .method_60831(entry, nrm[0], nrm[1], nrm[2]);
    }
}
