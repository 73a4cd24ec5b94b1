// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's RaycastContext (intermediary class_3959): a ray through the blocks and what stops it. */
public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3959.class_242 fluids;

    public class_3959(class_243 start, class_243 end, class_3959.class_3960 shape, class_3959.class_242 fluids, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.fluids = fluids;
    }

    public class_3959(class_243 start, class_243 end, class_3959.class_3960 shape, class_3959.class_242 fluids, class_3726 context) {
        this.start = start;
        this.end = end;
        this.fluids = fluids;
    }

    public class_243 method_17750() { // getStart
        return start;
    }

    public class_243 method_17747() { // getEnd
        return end;
    }

    /** True when the fluid of the block stops the ray. */
    public boolean stopsAt(class_3610 fluid) {
        return fluids == class_242.field_1347 && !fluid.method_15769();
    }

    /** Which fluids stop the ray. */
    public enum class_242 {
        field_1347, // ANY
        field_1348  // NONE
    }

    /** Which block shape stops the ray: the collision shape. */
    public enum class_3960 {
        field_17558 // COLLIDER
    }
}
