// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's Drawable (intermediary class_4068): draws itself into a DrawContext. */
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks); // render
}
