// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's FluidState (intermediary class_3610): no fluid, or still water. */
public class class_3610 {
    public static final class_3610 EMPTY = new class_3610(false);
    public static final class_3610 WATER = new class_3610(true);

    private final boolean water;

    private class_3610(boolean water) {
        this.water = water;
    }

    /** How high the fluid fills its block: a full block under more of it, else a source's 8/9. */
    public float method_15763(class_1922 world, class_2338 pos) { // getHeight
        if (!water) return 0f;
        class_2338 above = new class_2338(pos.method_10263(), pos.method_10264() + 1, pos.method_10260());
        return world.method_8316(above).method_15769() ? 8f / 9f : 1f;
    }

    public boolean method_15769() { // isEmpty
        return !water;
    }
}
