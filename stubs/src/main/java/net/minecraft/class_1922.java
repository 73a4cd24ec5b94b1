// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's BlockView (intermediary class_1922): reads blocks. */
public interface class_1922 {
    class_3610 method_8316(class_2338 pos); // getFluidState

    class_2680 method_8320(class_2338 pos); // getBlockState

    class_3965 method_17742(class_3959 context); // raycast
}
