// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's RenderPipelines (intermediary class_10799). */
public class class_10799 {
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56903; // ? (culling entity pipeline, e.g. ENTITY_SOLID/ENTITY_CUTOUT)
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56904; // ? (no-cull entity pipeline, e.g. ENTITY_CUTOUT_NO_CULL)
    public class_10799() { }
}
