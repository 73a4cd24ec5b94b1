package com.braberex.wtmc.vehicle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.braberex.wtmc.WTMCMod;
import com.braberex.wtmc.core.WTMCPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Configured block list + global gates for vehicle block ramming.
 *
 * <p>Loaded lazily on first access from
 * {@code <config dir>/ram_blocks.json}; a missing file is created with
 * the defaults built from {@link #defaultBlocks()}.
 *
 * <p>Entry syntax:
 * <ul>
 *   <li>{@code "minecraft:cobblestone"} — exact block-id match</li>
 *   <li>{@code "#minecraft:logs"} — tag match (any block in tag)</li>
 * </ul>
 */
public final class RamBlocksConfig {

    /**
     * Pretty printing keeps the generated default file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Master gate. {@code false} skips block collision detection
     *  entirely. */
    public boolean enabled = true;

    /** Whether destroyed blocks should drop their loot. Off makes the
     *  block just vanish. */
    public boolean drop_items = true;

    /** Minimum speed (km/h) below which the block check is skipped. */
    public double min_speed_kmh = 5.0;

    /** Per-tick cap — at most this many blocks get destroyed per vehicle
     *  per tick. */
    public int max_blocks_per_tick = 40;

    /** Configured block ids / tags. See class javadoc for syntax. */
    public List<String> blocks = defaultBlocks();

    /**
     * Marked transient so Gson neither writes nor reads these caches. They are built on the first
     * matches call after load.
     */
    private transient Set<class_2248> resolvedBlocks;
    private transient List<class_6862<class_2248>> resolvedTags;

    private static List<String> defaultBlocks() {
        // Conservative snapshot — easy-destruction structures only.
        List<String> defaults = new ArrayList<>();
        defaults.add("#minecraft:logs");
        defaults.add("#minecraft:planks");
        defaults.add("#minecraft:leaves");
        defaults.add("#minecraft:fences");
        defaults.add("#minecraft:fence_gates");
        defaults.add("#minecraft:wooden_slabs");
        defaults.add("#minecraft:wooden_stairs");
        defaults.add("#minecraft:wooden_doors");
        defaults.add("#minecraft:wooden_trapdoors");
        defaults.add("#minecraft:wool");
        defaults.add("#minecraft:flowers");
        defaults.add("#minecraft:saplings");
        defaults.add("minecraft:cobblestone");
        defaults.add("minecraft:mossy_cobblestone");
        defaults.add("minecraft:cobblestone_wall");
        defaults.add("minecraft:mossy_cobblestone_wall");
        defaults.add("minecraft:cobblestone_slab");
        defaults.add("minecraft:cobblestone_stairs");
        defaults.add("minecraft:glass");
        defaults.add("minecraft:glass_pane");
        defaults.add("#c:glass_blocks");
        defaults.add("#c:glass_panes");
        defaults.add("#minecraft:impermeable");
        defaults.add("minecraft:bamboo");
        defaults.add("minecraft:sugar_cane");
        defaults.add("minecraft:cactus");
        defaults.add("minecraft:melon");
        defaults.add("minecraft:pumpkin");
        defaults.add("minecraft:hay_block");
        defaults.add("minecraft:scaffolding");
        defaults.add("minecraft:ladder");
        return defaults;
    }

    /** Resolve the static list against the live block registry. Cached
     *  so the per-tick lookup is a HashSet hit instead of a per-block
     *  registry scan. Tags require the registry to be populated, so
     *  this is deferred until first matches call. */
    public boolean matches(class_2680 state) {
        // Resolution runs once per instance. Later edits to blocks have no effect until a new
        // instance is loaded.
        if (resolvedBlocks == null) {
            Set<class_2248> exactBlocks = new HashSet<>();
            List<class_6862<class_2248>> tags = new ArrayList<>();
            for (String entry : blocks) {
                // A JSON null element or an empty string is skipped.
                if (entry == null || entry.isEmpty()) continue;
                try {
                    if (entry.startsWith("#")) {
                        // Tags are not checked for existence here. An unknown tag simply never
                        // matches.
                        tags.add(class_6862.method_40092(class_7924.field_41254,
                                class_2960.method_60654(entry.substring(1))));
                    } else {
                        class_2960 id = class_2960.method_60654(entry);
                        // Ids not in the block registry add nothing because the lookup yields an
                        // empty Optional.
                        class_7923.field_41175.method_17966(id).ifPresent(exactBlocks::add);
                    }
                } catch (Exception ignored) {
                    // Malformed entry — skip silently.
                }
            }
            this.resolvedBlocks = exactBlocks;
            this.resolvedTags = tags;
        }
        // The exact-id set is checked first in constant time, then each tag in turn.
        if (resolvedBlocks.contains(state.method_26204())) return true;
        for (class_6862<class_2248> tag : resolvedTags) {
            if (state.method_26164(tag)) return true;
        }
        return false;
    }

    /**
     * Shared instance. All reads and writes go through the synchronized get and invalidate.
     */
    private static RamBlocksConfig cached;

    public static synchronized RamBlocksConfig get() {
        if (cached == null) cached = loadOrCreateDefault(WTMCPaths.configDir());
        return cached;
    }

    /**
     * The next get rereads the file. Callers still holding the old instance keep its settings.
     */
    public static synchronized void invalidate() { cached = null; }

    static RamBlocksConfig loadOrCreateDefault(Path configDir) {
        Path file = configDir.resolve("ram_blocks.json");
        try {
            // On first run the defaults are written out, with parent directories created first.
            if (!Files.exists(file)) {
                RamBlocksConfig defaults = new RamBlocksConfig();
                if (file.getParent() != null) Files.createDirectories(file.getParent());
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(defaults, w);
                }
                return defaults;
            }
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                RamBlocksConfig cfg = GSON.fromJson(r, RamBlocksConfig.class);
                // An empty file parses to null and falls back to defaults. Gson builds through the
                // no-arg constructor, so fields missing from the JSON keep their initializer
                // values.
                return cfg != null ? cfg : new RamBlocksConfig();
            }
        } catch (IOException | JsonSyntaxException e) {
            // On a read or parse failure the file is left untouched, so it is not overwritten with
            // defaults.
            WTMCMod.LOGGER.warn("[wtmc] ram_blocks.json unreadable ({}); using defaults",
                    e.getMessage());
            return new RamBlocksConfig();
        }
    }
}
