// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's VoxelShape (intermediary class_265): a block's shape as boxes in block space (0..1). */
public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** The highest coordinate of the shape on the axis; negative infinity for an empty shape. */
    public double method_1105(class_2350.class_2351 axis) { // getMax
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) {
            max = Math.max(max, axis.choose(b.field_1320, b.field_1325, b.field_1324));
        }
        return max;
    }

    public boolean method_1110() { // isEmpty
        return boxes.isEmpty();
    }

    /** The boxes of the shape. */
    public List<class_238> method_1090() { // getBoundingBoxes
        return boxes;
    }
}
