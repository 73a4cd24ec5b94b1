// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's VoxelShapes (intermediary class_259): makes shapes. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() {
    }

    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) { // cuboid
        return new class_265(List.of(new class_238(x1, y1, z1, x2, y2, z2)));
    }

    public static class_265 method_1077() { // fullCube
        return FULL_CUBE;
    }

    public static class_265 method_1073() { // empty
        return EMPTY;
    }
}
