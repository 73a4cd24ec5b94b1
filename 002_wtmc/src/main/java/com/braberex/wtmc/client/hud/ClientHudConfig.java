package com.braberex.wtmc.client.hud;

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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Per-client HUD visibility preferences. Loaded once on first use, persisted to
 *  {@code client_hud.json} in the config directory. Each {@code show_*} flag controls whether
 *  the matching HUD layer is drawn at all. */
@Environment(EnvType.CLIENT)
public final class ClientHudConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean show_hit_marker    = true;
    public boolean show_damage_text   = true;
    public boolean show_own_damage_list = true;
    public boolean show_reload_bar    = true;
    public boolean show_speed         = true;
    public boolean show_vehicle_diagram = true;
    public boolean show_battle_status = true;
    public boolean show_air_hud       = true;
    /** Master switch for the gauge HUD. */
    public boolean show_gauge_hud     = true;
    /** Cross-hair that sits at screen centre while the player is seated and the
     *  blueprint contains at least one bore-synced gun position. */
    public boolean show_fixed_weapon_reticle = true;
    /** Toggles the CCIP impact marker. */
    public boolean show_ccip_marker = true;
    /** Toggles the gun aim marker. */
    public boolean show_gun_aim_marker = true;

    private static ClientHudConfig cached;

    /**
     * Synchronized so that concurrent first calls load only once. After that the cached object is
     * reused and the file is not reread.
     */
    public static synchronized ClientHudConfig getOrLoad() {
        if (cached == null) {
            try {
                cached = loadOrCreateDefault(WTMCPaths.configDir());
            } catch (IOException e) {
                // On an I/O failure the defaults are used only in memory; nothing is written.
                WTMCMod.LOGGER.warn("[wtmc] failed to load/create client_hud.json, using in-memory defaults", e);
                cached = new ClientHudConfig();
            }
        }
        return cached;
    }

    static ClientHudConfig loadOrCreateDefault(Path configDir) throws IOException {
        Path file = configDir.resolve("client_hud.json");
        // A missing file is created with the defaults so there is a file to edit.
        if (!Files.exists(file)) {
            ClientHudConfig defaults = new ClientHudConfig();
            save(defaults, file);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Fields absent from the JSON keep their initial true values. An empty file parses to
            // null and falls back to the defaults.
            ClientHudConfig cfg = GSON.fromJson(reader, ClientHudConfig.class);
            return cfg != null ? cfg : new ClientHudConfig();
        } catch (JsonSyntaxException e) {
            // Malformed JSON falls back to the defaults without overwriting the file.
            return new ClientHudConfig();
        }
    }

    static void save(ClientHudConfig config, Path file) throws IOException {
        // A bare file name has no parent directory to create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
