/*
 * Builds a small OBJ in memory and checks three steps. MeshBaker turns each group's faces into
 * quads, GpuVertexPacker orders the baked groups and gives each a vertex range, and pack writes
 * vertices into a byte buffer. The OBJ has five vertices, two UVs, one normal and five groups,
 * each chosen for one rule: a textured quad, a module group, a pentagon with a two-corner face, a
 * triangle, and a track group.
 */
package com.braberex.wtmc.part;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** U2's mesh rules: faces baked into quads per group, groups ordered for the GPU buffer and packed 36 bytes a vertex. */
class MeshPackingTest {

    static ObjMesh mesh() throws Exception {
        // Only the body face gives UV and normal indices; the others give positions only.
        String obj = String.join("\n",
                "v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0", "v 0.5 1.5 0",
                "vt 0 0", "vt 1 0.25", "vn 0 0 1",
                "g body", "f 1/1/1 2/2/1 3/1/1 4/1/1",
                "g module_engine", "f 1 2 3 4",
                "g poly", "f 1 2 3 5 4", "f 1 2",
                "g sprocket_l", "f 1 2 3",
                "g track_left", "f 1 2 3 4", "");
        return ObjParser.parse(new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void bakerKeepsQuadsFansOtherPolygonsIntoDegenerateQuadsAndSkipsJudgementGroups() throws Exception {
        Map<String, MeshBaker.Baked> baked = MeshBaker.bakeAll(mesh());
        // module_engine is left out of the result, and the remaining groups keep their file order.
        assertEquals(List.of("body", "poly", "sprocket_l", "track_left"), List.copyOf(baked.keySet()));
        MeshBaker.Baked body = baked.get("body");
        assertEquals(4, body.vertexCount());
        // Positions are three floats per vertex, so the second vertex starts at index 3.
        assertArrayEquals(new float[] {1, 0, 0}, new float[] {body.positions[3], body.positions[4], body.positions[5]});
        // The second corner uses vt 2, (1, 0.25), and v is flipped to 1 - 0.25 = 0.75; UVs are two
        // floats per vertex.
        assertArrayEquals(new float[] {1, 0.75f}, new float[] {body.uvs[2], body.uvs[3]}, "v flipped");
        assertArrayEquals(new float[] {0, 0, 1}, new float[] {body.normals[0], body.normals[1], body.normals[2]});
        // A pentagon is three fan triangles, each a quad with its last corner doubled; a two-corner face is dropped.
        MeshBaker.Baked poly = baked.get("poly");
        // Face 1 2 3 5 4 fans into 3 triangles, each a 4-corner quad, so 12 vertices; the
        // two-corner face adds none.
        assertEquals(12, poly.vertexCount());
        // Floats 18 to 23 are corners 6 and 7, counting from 0, the last two of the second quad
        // [1, 3, 5, 5], so both hold vertex 5.
        assertArrayEquals(new float[] {0.5f, 1.5f, 0}, new float[] {poly.positions[18], poly.positions[19], poly.positions[20]});
        assertArrayEquals(new float[] {0.5f, 1.5f, 0}, new float[] {poly.positions[21], poly.positions[22], poly.positions[23]});
        // A triangle becomes one quad of 4 vertices.
        assertEquals(4, baked.get("sprocket_l").vertexCount());
    }

    @Test
    void gpuBufferOrderPutsStaticGroupsFirstRotatingLastAndLeavesTrackScrollOut() throws Exception {
        Map<String, MeshBaker.Baked> baked = MeshBaker.bakeAll(mesh());
        Map<String, MeshBaker.Baked> ordered = GpuVertexPacker.orderForGpuBuffer(baked);
        // By default, track_left is left out and the rotating sprocket comes after the static
        // groups.
        assertEquals(List.of("body", "poly", "sprocket_l"), List.copyOf(ordered.keySet()));
        // Naming body in the second argument moves it after poly but still before sprocket_l.
        assertEquals(List.of("poly", "body", "sprocket_l"),
                List.copyOf(GpuVertexPacker.orderForGpuBuffer(baked, Set.of("body")).keySet()));
        // A group named in the third argument is dropped from the order.
        assertEquals(List.of("poly", "sprocket_l"),
                List.copyOf(GpuVertexPacker.orderForGpuBuffer(baked, Set.of(), Set.of("body")).keySet()));
        // Each range is {first vertex, count}: body 4 from 0, poly 12 from 4, sprocket 4 from 16,
        // so 20 in all.
        Map<String, int[]> ranges = GpuVertexPacker.groupRanges(ordered);
        assertArrayEquals(new int[] {0, 4}, ranges.get("body"));
        assertArrayEquals(new int[] {4, 12}, ranges.get("poly"));
        assertArrayEquals(new int[] {16, 4}, ranges.get("sprocket_l"));
        assertEquals(20, GpuVertexPacker.totalVertexCount(ordered));
    }

    @Test
    void packerWritesPositionTintedColourUvOverlayLightAndNormalPerVertex() throws Exception {
        Map<String, MeshBaker.Baked> body = Map.of("body", MeshBaker.bakeAll(mesh()).get("body"));
        ByteBuffer buf = GpuVertexPacker.allocate(4);
        // pack returns the vertex count and advances the buffer position; the fourth argument, 1,
        // becomes the last colour byte, 255.
        assertEquals(4, GpuVertexPacker.pack(body, buf, new float[] {0.25f, 0.5f, 1f}, 1f, 0x00F000A0));
        assertEquals(4 * GpuVertexPacker.BYTES_PER_VERTEX, buf.position());
        // v is the byte offset of the second vertex, whose x position is 1.
        int v = GpuVertexPacker.BYTES_PER_VERTEX;
        assertEquals(1f, buf.getFloat(v));
        // The colour is at bytes 12 to 15: 0.25 × 255 = 63.75 truncates to 63, 0.5 × 255 to 127,
        // and 1 gives 255, read back as a signed byte.
        assertArrayEquals(new byte[] {63, 127, (byte) 255, (byte) 255}, new byte[] {buf.get(v + 12), buf.get(v + 13), buf.get(v + 14), buf.get(v + 15)});
        // UV starts at byte 16, so bytes 20 to 23 hold the flipped v, 0.75.
        assertEquals(0.75f, buf.getFloat(v + 20));
        assertEquals(10, buf.getShort(v + 26));
        // The light value 0x00F000A0 is split into its low half, 0xA0, at byte 28 and its high
        // half, 0xF0, at byte 30.
        assertEquals(0xA0, buf.getShort(v + 28));
        assertEquals(0xF0, buf.getShort(v + 30));
        // The normal (0, 0, 1) is written as signed bytes scaled to 127, followed by a zero byte
        // that ends the 36-byte vertex.
        assertArrayEquals(new byte[] {0, 0, 127, 0}, new byte[] {buf.get(v + 32), buf.get(v + 33), buf.get(v + 34), buf.get(v + 35)});
    }
}
