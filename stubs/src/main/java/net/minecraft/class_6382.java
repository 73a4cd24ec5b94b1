// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's NarrationMessageBuilder (intermediary class_6382): collects what a widget narrates. */
@FunctionalInterface
public interface class_6382 {
    void method_37034(class_6381 part, class_2561 text); // put
}
