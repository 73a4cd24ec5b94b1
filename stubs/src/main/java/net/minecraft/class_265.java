// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's VoxelShape (intermediary class_265). */
public class class_265 {
    private List<class_238> boxes = List.of(); // added by render: the boxes, for VertexRendering's outlines
    public class_265() { }
    public class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }
    public List<class_238> method_1090() { return boxes; } // getBoundingBoxes
    public double method_1105(class_2350.class_2351 a0) { return 0.0; } // getMax
    public boolean method_1110() { return false; } // isEmpty
}
