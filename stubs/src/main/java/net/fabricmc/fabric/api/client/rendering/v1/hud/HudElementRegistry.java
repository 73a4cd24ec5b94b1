// Stand-in for the Fabric API (not to be had here): only what the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

/** The HUD elements in drawing order. */
public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(class_2960 id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** The registered elements in drawing order, for the host's HUD. */
    public static Map<class_2960, HudElement> elements() {
        return new LinkedHashMap<>(ELEMENTS);
    }
}
