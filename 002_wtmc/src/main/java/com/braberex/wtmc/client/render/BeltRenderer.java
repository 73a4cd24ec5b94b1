package com.braberex.wtmc.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/** Emit the belt-band ribbon.
 *
 *  <p>Each quad is emitted with its own stored normal rather than a geometry-derived
 *  face normal.
 *
 *  <p>UVs: U is 0/1 across the band width; V is the arc length times {@code uvPerMeter}
 *  plus {@code vOffset}, wrapped per sub-quad so the texture repeats along the loop. */
@Environment(EnvType.CLIENT)
public final class BeltRenderer {

    private BeltRenderer() { /* helper */ }

    /**
     * Push quads into the queue.
     *
     * @param band        the band from {@link BeltMeshBuilder}; null or empty is a no-op.
     * @param texture     belt texture, or null to fall back to the iron block texture.
     * @param matrices    the pose stack to render with.
     * @param queue       the queue the geometry is submitted to.
     * @param packedLight packed light value.
     */
    public static void render(BeltMeshBuilder.Band band,
                              class_2960 texture,
                              class_4587 matrices,
                              class_11659 queue,
                              int packedLight,
                              float uvPerMeter,
                              float vOffset) {
        if (band == null || band.quads().isEmpty()) return;

        class_1921 layer = texture != null ? class_12249.method_75994(texture)
                : class_12249.method_75982(class_2960.method_60655("minecraft", "textures/block/iron_block.png"));
        queue.method_73483(matrices, layer, (cp, vc) -> {
            for (BeltMeshBuilder.Quad q : band.quads()) {
                emitQuad(cp, vc, q, uvPerMeter, vOffset, packedLight);
            }
        });
    }

    private static void emitQuad(class_4587.class_4665 cp, class_4588 vc,
                                 BeltMeshBuilder.Quad q, float uvPerMeter,
                                 float vOffset, int light) {
        // Subdivide the band quad along its arc into roughly one sub-quad per texture tile,
        // so V can be wrapped per sub-quad instead of interpolated across several repeats.
        float arc0 = q.arc0();
        float arc1 = q.arc1();
        float arcTiles = Math.abs(arc1 - arc0) * uvPerMeter;
        // ceil - 0.0001 so an exactly-n-tile quad stays n; at least 1, at most 512 sub-quads.
        int k = Math.max(1, Math.min(512, (int) Math.ceil(arcTiles - 1e-4f)));
        float[] p0 = q.p0(), p1 = q.p1(), p2 = q.p2(), p3 = q.p3();
        float[] n  = q.normal();
        for (int j = 0; j < k; j++) {
            float t0 = j / (float) k, t1 = (j + 1) / (float) k;
            float[] s0L = lerp(p0, p3, t0), s0R = lerp(p1, p2, t0);
            float[] s1L = lerp(p0, p3, t1), s1R = lerp(p1, p2, t1);
            float sa0 = arc0 + (arc1 - arc0) * t0;
            float sa1 = arc0 + (arc1 - arc0) * t1;
            // Wrap V at the start of each sub-quad, then extend it by the sub-quad's arc length.
            float v0 = wrapFraction(sa0 * uvPerMeter + vOffset);
            float v1 = v0 + (sa1 - sa0) * uvPerMeter;
            pushVertex(cp, vc, s0L, n, 0f, v0, light);
            pushVertex(cp, vc, s0R, n, 1f, v0, light);
            pushVertex(cp, vc, s1R, n, 1f, v1, light);
            pushVertex(cp, vc, s1L, n, 0f, v1, light);
        }
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0]-a[0])*t, a[1] + (b[1]-a[1])*t, a[2] + (b[2]-a[2])*t};
    }

    /** Wrap V into [0,1). floor-based so negative V (scroll offset pushing past 0) folds
     *  back into a continuous texture too. */
    private static float wrapFraction(float v) {
        return v - (float) Math.floor(v);
    }

    private static void pushVertex(class_4587.class_4665 entry, class_4588 vc,
                                   float[] pos, float[] normal,
                                   float u, float v, int light) {
        vc.method_56824(entry, pos[0], pos[1], pos[2])
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normal[0], normal[1], normal[2]);
    }
}
