// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's RenderLayer (intermediary class_1921): how vertices are drawn, by name, and the texture. */
public record class_1921(String name, class_2960 texture) {
    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
