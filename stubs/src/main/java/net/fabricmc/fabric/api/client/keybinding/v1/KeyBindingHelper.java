// Stand-in for the Fabric API (not to be had here): only what the mod calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/** Adds a mod's key bindings to the game's list. */
public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** The key bindings registered so far, for the host's input. */
    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }
}
