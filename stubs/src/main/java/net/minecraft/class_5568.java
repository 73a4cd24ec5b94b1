// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's EntityLike (intermediary class_5568). */
public interface class_5568 {
    int method_5628(); // getId

    UUID method_5667(); // getUuid

    class_2338 method_24515(); // getBlockPos
}
