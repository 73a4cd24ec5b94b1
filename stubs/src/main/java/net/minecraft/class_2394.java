// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's ParticleEffect (intermediary class_2394): a particle and its parameters. */
public interface class_2394 {
    class_2396<?> method_10295();
}
