// Stand-in for the Fabric API (not to be had here): only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;

/** What a world render event may draw with. */
public interface WorldRenderContext {
    class_4587 matrices();

    class_4597 consumers();

    class_757 gameRenderer();
}
