// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's TextureManager (intermediary class_1060): textures by id. An id not registered is loaded
 * from assets/&lt;namespace&gt;/&lt;path&gt; on the class path, or is the 16 × 16 missing texture when there is no such image.
 */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1060() {
    }

    public void method_4616(class_2960 id, class_1044 texture) { // registerTexture
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public class_1044 method_4619(class_2960 id) { // getTexture
        return textures.computeIfAbsent(id, this::load);
    }

    private class_1044 load(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream in = class_1060.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                return new class_1043(id::toString, class_1011.method_4309(in));
            }
        } catch (IOException e) {
            // an unreadable image shows as missing, as a missing one does
        }
        return new class_1043(() -> "missing (" + id + ")", new class_1011(16, 16));
    }
}
