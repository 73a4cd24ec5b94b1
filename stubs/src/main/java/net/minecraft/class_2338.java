// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's BlockPos (intermediary class_2338): the integer position of a block. */
public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** Every position in the box between the two corners (inclusive). */
    public static Iterable<class_2338> method_10094(int x1, int y1, int z1, int x2, int y2, int z2) { // iterate
        List<class_2338> out = new ArrayList<>();
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    out.add(new class_2338(x, y, z));
                }
            }
        }
        return out;
    }

    public class_2338.class_2339 method_25503() { // mutableCopy
        return new class_2339().method_10103(x, y, z);
    }

    /** The position a block lies at, relative to this one. */
    public class_2338 offset(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    public static class_2338 method_49638(class_2374 pos) { // ofFloored
        return new class_2338((int) Math.floor(pos.method_10216()), (int) Math.floor(pos.method_10214()),
                (int) Math.floor(pos.method_10215()));
    }

    /** A block position that can be moved. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2338.class_2339 method_10103(int x, int y, int z) { // set
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2338.class_2339 method_33098(int y) { // setY
            this.y = y;
            return this;
        }
    }
}
