// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's VertexConsumer (intermediary class_4588): takes vertices one attribute at a time;
 * vertex starts a new vertex, the other calls set attributes of the latest one.
 */
public interface class_4588 {
    class_4588 method_22912(float x, float y, float z); // vertex

    class_4588 method_1336(int red, int green, int blue, int alpha); // color

    class_4588 method_22913(float u, float v); // texture

    class_4588 method_22922(int overlay); // overlay

    class_4588 method_60803(int light); // light

    class_4588 method_22914(float x, float y, float z); // normal

    /** A vertex at a point moved by the entry's position matrix. */
    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) { // vertex
        Vector3f p = entry.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(p.x, p.y, p.z);
    }

    /** A normal turned by the entry's normal matrix. */
    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) { // normal
        Vector3f n = entry.method_23762().transform(x, y, z, new Vector3f()).normalize();
        return method_22914(n.x, n.y, n.z);
    }

    default class_4588 method_39415(int argb) { // color
        return method_1336(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }
}
