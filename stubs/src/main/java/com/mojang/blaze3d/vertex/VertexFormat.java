// Stand-in for Minecraft's blaze3d GPU layer (not to be had here: no GPU, nothing is drawn): only what the mod calls.
// Buffers keep their bytes and render passes record their draws, so the start can print what was asked for.
package com.mojang.blaze3d.vertex;

/** A vertex layout, by its size in bytes. */
public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** The width of an index. */
    public enum class_5595 {
        field_27372,
        field_27373
    }

    /** How vertices form primitives. */
    public enum class_5596 {
        field_27377,
        field_27382
    }
}
