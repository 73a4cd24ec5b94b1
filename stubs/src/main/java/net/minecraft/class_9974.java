// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's VertexRendering (intermediary class_9974): outlines of shapes as line vertices. */
public final class class_9974 {
    private class_9974() {
    }

    /** The 12 edges of each box of the shape, moved by the offset, as line vertices with the colour and edge normals. */
    public static void method_62296(class_4587 matrices, class_4588 consumer, class_265 shape, double offsetX, double offsetY,
                                    double offsetZ, int color, float lineWidth) { // drawOutline
        for (class_238 box : shape.method_1090()) {
            drawBox(matrices.method_23760(), consumer, box, offsetX, offsetY, offsetZ, color);
        }
    }

    private static void drawBox(class_4587.class_4665 entry, class_4588 consumer, class_238 b, double offsetX, double offsetY,
                                double offsetZ, int color) {
        float[] xs = {(float) (b.field_1323 + offsetX), (float) (b.field_1320 + offsetX)};
        float[] ys = {(float) (b.field_1322 + offsetY), (float) (b.field_1325 + offsetY)};
        float[] zs = {(float) (b.field_1321 + offsetZ), (float) (b.field_1324 + offsetZ)};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(entry, consumer, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], color);
                line(entry, consumer, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], color);
                line(entry, consumer, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], color);
            }
        }
    }

    private static void line(class_4587.class_4665 entry, class_4588 consumer, float x1, float y1, float z1, float x2,
                             float y2, float z2, int color) {
        float nx = x2 - x1;
        float ny = y2 - y1;
        float nz = z2 - z1;
        consumer.method_56824(entry, x1, y1, z1).method_39415(color).method_60831(entry, nx, ny, nz);
        consumer.method_56824(entry, x2, y2, z2).method_39415(color).method_60831(entry, nx, ny, nz);
    }
}
