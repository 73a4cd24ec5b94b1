// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's EntityRendererFactory (intermediary class_5617): makes the renderer of an entity type. */
@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T, ?> create(class_5618 ctx);

    /** What a renderer is made with (the mod's renderers take nothing from it). */
    class class_5618 {
        public class_5618() {
        }
    }
}
