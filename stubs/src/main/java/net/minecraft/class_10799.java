// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for Minecraft's RenderPipelines (intermediary class_10799): the entity pipelines, with and without culling. */
public final class class_10799 {
    public static final RenderPipeline field_56903 = new RenderPipeline("entity_cutout", true); // ENTITY_CUTOUT
    public static final RenderPipeline field_56904 = new RenderPipeline("entity_cutout_no_cull", false); // ENTITY_CUTOUT_NO_CULL

    private class_10799() {
    }
}
