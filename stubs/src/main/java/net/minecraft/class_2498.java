// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's BlockSoundGroup (intermediary class_2498): the sounds a block makes. */
public class class_2498 {
    public static final class_2498 field_11544 = new class_2498("stone"); // STONE

    public final String name;

    private class_2498(String name) {
        this.name = name;
    }
}
