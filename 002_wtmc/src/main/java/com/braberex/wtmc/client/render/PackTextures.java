/*
 * Loads part textures from a pack's file source on demand and registers them with the client under
 * generated identifiers. getOrLoad and getOrLoadTrack each find the part's owning pack through the
 * registry, choose a source path, and build a cache key and a debug key. Both then go through
 * load, which consults the shared CACHE before touching any file. Both a missing file and a read
 * error are cached as the MISSING sentinel, so later calls for the same key return null without
 * retrying.
 */
package com.braberex.wtmc.client.render;

import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.part.PartDef;
import com.braberex.wtmc.part.PartPack;
import com.braberex.wtmc.part.PartRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class PackTextures {

    private PackTextures() {}

    private static final Map<String, class_2960> CACHE = new HashMap<>();
    /**
     * Sentinel cached for failed loads; it is compared by reference in load and is never handed
     * back to callers.
     */
    private static final class_2960 MISSING = class_2960.method_60655("wtmc", "missing");

    public static class_2960 getOrLoad(PartDef part, PartRegistry registry) {
        if (part == null || registry == null) return null;
        PartPack owner = registry.ownerPack(part);
        if (owner == null) return null;
        return load(owner, part.id(), part.texture(),
                owner.id() + ":" + part.id(),
                owner.id() + "_" + part.id());
    }

    public static class_2960 getOrLoadTrack(PartDef part, PartRegistry registry) {
        if (part == null || registry == null) return null;
        if (part.mobility() == null) return null;
        PartDef.Track tk = part.mobility().track();
        // Falls back from the shared track to the left track, then the right, and only the first
        // non-null one supplies the texture path.
        if (tk == null) tk = part.mobility().trackLeft();
        if (tk == null) tk = part.mobility().trackRight();
        if (tk == null) return null;
        String path = tk.texture();
        if (path == null || path.isEmpty()) return null;
        PartPack owner = registry.ownerPack(part);
        if (owner == null) return null;
        return load(owner, part.id(), path,
                owner.id() + ":" + part.id() + ":track",
                owner.id() + "_" + part.id() + "_track");
    }

    private static class_2960 load(PartPack owner, String partId, String srcPath,
                                   String cacheKey, String debugKey) {
        if (srcPath == null || srcPath.isEmpty()) return null;
        class_2960 cached = CACHE.get(cacheKey);
        // A hit returns the stored identifier, or null when the key was recorded as MISSING.
        if (cached != null) return cached == MISSING ? null : cached;
        if (!owner.source().exists(srcPath)) {
            CACHE.put(cacheKey, MISSING);
            return null;
        }
        try (InputStream in = owner.source().open(srcPath)) {
            class_1011 image = class_1011.method_4309(in);
            // Runs of characters outside a-z, 0-9, dot, underscore and hyphen collapse to one
            // underscore, e.g. "MyPack_Hull V2!" becomes "mypack_hull_v2_".
            String safe = debugKey.toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9._-]+", "_");
            class_2960 id = class_2960.method_60655("wtmc", "textures/part/" + safe);
            class_310.method_1551().method_1531()
                    .method_4616(id, new class_1043(() -> "wtmc/part/" + safe, image));
            CACHE.put(cacheKey, id);
            return id;
        } catch (IOException e) {
            // The failure is logged once and then cached as MISSING, so the warning does not
            // repeat every frame for the same key.
            WTMCMod.LOGGER.warn("[wtmc] Failed to read part texture {} for {}:{}: {}",
                    srcPath, owner.id(), partId, e.getMessage());
            CACHE.put(cacheKey, MISSING);
            return null;
        }
    }
}
