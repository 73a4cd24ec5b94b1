// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): how far the frame is into the tick. */
public class class_9779 {
    private final float tickProgress;

    public class_9779() {
        this(1.0f);
    }

    public class_9779(float tickProgress) {
        this.tickProgress = tickProgress;
    }

    public float method_60637(boolean ignoreFreeze) { // getTickProgress
        return tickProgress;
    }
}
