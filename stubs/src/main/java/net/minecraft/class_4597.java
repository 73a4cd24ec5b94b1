// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597): a vertex consumer for each render layer. */
public interface class_4597 {
    class_4588 method_73477(class_1921 layer); // getBuffer

    /** Stand-in for Minecraft's VertexConsumerProvider.Immediate: keeps every vertex, per layer, to be read back. */
    final class class_4598 implements class_4597 {
        private final Map<class_1921, Buffer> buffers = new LinkedHashMap<>();

        @Override
        public class_4588 method_73477(class_1921 layer) { // getBuffer
            Buffer buffer = buffers.computeIfAbsent(layer, l -> new Buffer());
            buffer.requests++;
            return buffer;
        }

        /** The layers in the order first asked for, with what was written to each. */
        public Map<class_1921, Buffer> buffers() {
            return new LinkedHashMap<>(buffers);
        }
    }

    /** The vertices written to one layer; requests counts how many times the layer was asked for. */
    final class Buffer implements class_4588 {
        /** One vertex: its position (after the matrices), colour (ARGB), texture, overlay, light and normal. */
        public static final class Vertex {
            public float x;
            public float y;
            public float z;
            public int color = 0xFFFFFFFF;
            public float u;
            public float v;
            public int overlay;
            public int light;
            public float nx;
            public float ny;
            public float nz;
        }

        private final List<Vertex> vertices = new ArrayList<>();
        private int requests;

        public List<Vertex> vertices() {
            return List.copyOf(vertices);
        }

        public int requests() {
            return requests;
        }

        private Vertex last() {
            if (vertices.isEmpty()) {
                throw new IllegalStateException("a vertex attribute was set before any vertex");
            }
            return vertices.get(vertices.size() - 1);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) { // vertex
            Vertex v = new Vertex();
            v.x = x;
            v.y = y;
            v.z = z;
            vertices.add(v);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) { // color
            last().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) { // texture
            last().u = u;
            last().v = v;
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) { // overlay
            last().overlay = overlay;
            return this;
        }

        @Override
        public class_4588 method_60803(int light) { // light
            last().light = light;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) { // normal
            Vertex v = last();
            v.nx = x;
            v.ny = y;
            v.nz = z;
            return this;
        }
    }
}
