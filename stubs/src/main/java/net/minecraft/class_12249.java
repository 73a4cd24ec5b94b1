// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/**
 * Stand-in for Minecraft's RenderLayers (intermediary class_12249): the layers the mod draws with. The names of the
 * three entity layers are the stand-in's reading of how the mod uses them (fallback, per-texture, x-ray).
 */
public final class class_12249 {
    public static final class_1921 field_64042 = new class_1921("lines", null); // LINES

    private class_12249() {
    }

    public static class_1921 method_75982(class_2960 texture) { // entitySolid
        return new class_1921("entity_solid", texture);
    }

    public static class_1921 method_75994(class_2960 texture) { // entityCutoutNoCull
        return new class_1921("entity_cutout_no_cull", texture);
    }

    public static class_1921 method_76000(class_2960 texture) { // entityTranslucent
        return new class_1921("entity_translucent", texture);
    }
}
