// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's DustParticleEffect (intermediary class_2390): coloured dust of a size. */
public record class_2390(int color, float scale) implements class_2394 {
    public static final class_2396<class_2390> TYPE = new class_2396<>("dust");

    @Override
    public class_2396<?> method_10295() {
        return TYPE;
    }
}
