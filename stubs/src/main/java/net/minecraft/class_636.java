// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerInteractionManager (intermediary class_636): whether a block is being broken. */
public class class_636 {
    private boolean breakingBlock;

    public boolean isBreakingBlock() {
        return breakingBlock;
    }

    public void setBreakingBlock(boolean breaking) {
        breakingBlock = breaking;
    }

    public void method_2925() { // cancelBlockBreaking
        breakingBlock = false;
    }
}
