/*
 * Converts baked mesh groups into Iris entity vertices. It first packs them into a scratch buffer
 * with the base packer, then copies each 36-byte base vertex into the wider layout and appends
 * per-quad extras. Vertices are walked in groups of four, and each group shares one averaged
 * texture coordinate and one tangent. The destination position advances one stride per vertex, so
 * callers must size the buffer, for example with allocate.
 */
package com.braberex.wtmc.part.compat.iris;

import com.braberex.wtmc.part.GpuVertexPacker;
import com.braberex.wtmc.part.MeshBaker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Packs vertices in Iris's entity format. A vertex is 54 bytes: the 36-byte base vertex written by
 * {@link GpuVertexPacker}, then entity id, block entity id and item id (shorts), the per-quad mid
 * texture coordinate (two floats) and the packed tangent (int).
 */
public final class IrisEntityVertexPacker {
    public static final int BYTES_PER_VERTEX = 54;

    /**
     * The extras start right after the 36 base bytes and end at 50 + 4 = 54, which matches
     * BYTES_PER_VERTEX.
     */
    private static final int OFFSET_ENTITY_ID = 36;
    private static final int OFFSET_BLOCK_ENTITY_ID = 38;
    private static final int OFFSET_ITEM_ID = 40;
    private static final int OFFSET_MID_UV = 42;
    private static final int OFFSET_TANGENT = 50;

    private IrisEntityVertexPacker() {}

    /**
     * Packs every baked group as Iris entity vertices, assigning {@code entityId} to every vertex.
     * The base vertex data is produced by the base packer and copied in the same order.
     *
     * @return the number of vertices written
     */
    public static int pack(Map<String, MeshBaker.Baked> groups, ByteBuffer dest,
                           float[] tint, float alpha, int light, short entityId) {
        // The scratch buffer is sized for all groups and read back by vertex index below. This
        // assumes it lays groups out in the same order that groups.values() iterates.
        int total = GpuVertexPacker.totalVertexCount(groups);
        ByteBuffer base = GpuVertexPacker.allocate(total);
        GpuVertexPacker.pack(groups, base, tint, alpha, light);

        int sourceIndex = 0;
        for (MeshBaker.Baked baked : groups.values()) {
            for (int quad = 0; quad < baked.vertexCount(); quad += 4) {
                // A trailing group with fewer than four vertices is treated as a short quad; with
                // 6 vertices, the second pass covers 2.
                int vertices = Math.min(4, baked.vertexCount() - quad);

                float midU = 0.0f;
                float midV = 0.0f;
                for (int vertex = 0; vertex < vertices; vertex++) {
                    midU += baked.uvs[(quad + vertex) * 2];
                    midV += baked.uvs[(quad + vertex) * 2 + 1];
                }
                // Mean UV over the quad; corners (0,0), (1,0), (1,1) and (0,1) give (0.5, 0.5).
                midU /= vertices;
                midV /= vertices;

                // A tangent needs three points, so groups of one or two vertices get -1, the same
                // value used for a degenerate tangent.
                int renderTangent = vertices >= 3 ? tangentFor(baked, quad) : -1;

                for (int vertex = 0; vertex < vertices; vertex++) {
                    // base vertices are 36 bytes each
                    int source = (sourceIndex + vertex) * 36;
                    // Writes use absolute indices from the current position, and the position
                    // moves only after the whole 54-byte vertex is written.
                    int vertexStart = dest.position();
                    for (int byteIndex = 0; byteIndex < 36; byteIndex++) {
                        dest.put(vertexStart + byteIndex, base.get(source + byteIndex));
                    }
                    dest.putShort(vertexStart + OFFSET_ENTITY_ID, entityId);
                    dest.putShort(vertexStart + OFFSET_BLOCK_ENTITY_ID, (short) 0);
                    dest.putShort(vertexStart + OFFSET_ITEM_ID, (short) 0);
                    dest.putFloat(vertexStart + OFFSET_MID_UV, midU);
                    dest.putFloat(vertexStart + OFFSET_MID_UV + Float.BYTES, midV);
                    dest.putInt(vertexStart + OFFSET_TANGENT, renderTangent);
                    dest.position(vertexStart + BYTES_PER_VERTEX);
                }
                sourceIndex += vertices;
            }
        }
        // Equals the number of vertices written, since sourceIndex advances by each quad's vertex
        // count.
        return sourceIndex;
    }

    public static ByteBuffer allocate(int vertexCount) {
        return ByteBuffer.allocate(vertexCount * BYTES_PER_VERTEX).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Computes the packed signed-byte tangent for a quad from its first three vertices, with the
     * bitangent sign in the top byte. Returns -1 when the tangent is degenerate.
     */
    private static int tangentFor(MeshBaker.Baked baked, int quad) {
        // Positions and normals hold three floats per vertex and UVs hold two, so vertex i starts
        // at i*3 and i*2.
        int p0 = quad * 3;
        int p1 = (quad + 1) * 3;
        int p2 = (quad + 2) * 3;
        int u0 = quad * 2;
        int u1 = (quad + 1) * 2;
        int u2 = (quad + 2) * 2;

        float edge1X = baked.positions[p1] - baked.positions[p0];
        float edge1Y = baked.positions[p1 + 1] - baked.positions[p0 + 1];
        float edge1Z = baked.positions[p1 + 2] - baked.positions[p0 + 2];
        float edge2X = baked.positions[p2] - baked.positions[p0];
        float edge2Y = baked.positions[p2 + 1] - baked.positions[p0 + 1];
        float edge2Z = baked.positions[p2 + 2] - baked.positions[p0 + 2];

        float deltaU1 = baked.uvs[u1] - baked.uvs[u0];
        float deltaV1 = baked.uvs[u1 + 1] - baked.uvs[u0 + 1];
        float deltaU2 = baked.uvs[u2] - baked.uvs[u0];
        float deltaV2 = baked.uvs[u2 + 1] - baked.uvs[u0 + 1];
        float denominator = deltaU1 * deltaV2 - deltaU2 * deltaV1;
        // If the UV edges are parallel, the scale falls back to 1 rather than dividing by zero.
        float inverse = denominator == 0.0f ? 1.0f : 1.0f / denominator;

        float tangentX = inverse * (deltaV2 * edge1X - deltaV1 * edge2X);
        float tangentY = inverse * (deltaV2 * edge1Y - deltaV1 * edge2Y);
        float tangentZ = inverse * (deltaV2 * edge1Z - deltaV1 * edge2Z);
        float tangentLength = length(tangentX, tangentY, tangentZ);
        // A zero tangent cannot be normalized, so the quad gets -1, which sets all four packed
        // bytes to 0xFF.
        if (tangentLength == 0.0f) {
            return -1;
        }
        tangentX /= tangentLength;
        tangentY /= tangentLength;
        tangentZ /= tangentLength;

        float bitangentX = inverse * (-deltaU2 * edge1X + deltaU1 * edge2X);
        float bitangentY = inverse * (-deltaU2 * edge1Y + deltaU1 * edge2Y);
        float bitangentZ = inverse * (-deltaU2 * edge1Z + deltaU1 * edge2Z);
        float bitangentLength = length(bitangentX, bitangentY, bitangentZ);
        // A zero bitangent is left as is; its dot product below is then 0, which yields a positive
        // sign.
        if (bitangentLength != 0.0f) {
            bitangentX /= bitangentLength;
            bitangentY /= bitangentLength;
            bitangentZ /= bitangentLength;
        }

        // Only the first vertex's normal is used for the whole quad.
        float normalX = baked.normals[p0];
        float normalY = baked.normals[p0 + 1];
        float normalZ = baked.normals[p0 + 2];
        float crossX = tangentY * normalZ - tangentZ * normalY;
        float crossY = tangentZ * normalX - tangentX * normalZ;
        float crossZ = tangentX * normalY - tangentY * normalX;
        // The sign is +1 when the UV bitangent points along tangent × normal and -1 when it points
        // against it.
        float bitangentSign = (bitangentX * crossX + bitangentY * crossY + bitangentZ * crossZ) < 0.0f
                ? -1.0f : 1.0f;
        return packSnorm8(tangentX, tangentY, tangentZ, bitangentSign);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static int packSnorm8(float x, float y, float z, float w) {
        // Each component takes one byte, with x lowest; tangent (1,0,0) with sign +1 packs to
        // 0x7F00007F.
        return (component(x) & 0xFF)
                | ((component(y) & 0xFF) << 8)
                | ((component(z) & 0xFF) << 16)
                | ((component(w) & 0xFF) << 24);
    }

    private static int component(float value) {
        float clamped = Math.max(-1.0f, Math.min(1.0f, value));
        // Scales to -127..127 and truncates toward zero, so 0.5 becomes 63 and -1 becomes -127
        // (byte 0x81).
        return (int) (clamped * 127.0f);
    }
}
