// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's BlockHitResult (intermediary class_3965): a ray's hit on a block, or its miss. */
public class class_3965 extends class_239 {
    private final class_2338 blockPos;
    private final class_2338 placePos;
    private final boolean missed;

    /** A hit on the block at blockPos; placePos is the cell the ray came from (where a placed block goes). */
    public class_3965(class_243 pos, class_2338 blockPos, class_2338 placePos, boolean missed) {
        super(pos);
        this.blockPos = blockPos;
        this.placePos = placePos;
        this.missed = missed;
    }

    @Override
    public class_239.class_240 method_17783() {
        return missed ? class_239.class_240.field_1333 : class_239.class_240.field_1332;
    }

    public class_2338 method_17777() { // getBlockPos
        return blockPos;
    }

    public class_2338 placePos() {
        return placePos;
    }
}
