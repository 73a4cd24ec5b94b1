// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's MapColor (intermediary class_3620): a block's colour on maps. */
public class class_3620 {
    public static final class_3620 field_16023 = new class_3620(0x707070); // STONE_GRAY

    public final int color;

    private class_3620(int color) {
        this.color = color;
    }
}
