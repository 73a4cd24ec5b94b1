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

/**
 * Per-feature HUD toggles persisted to {@code client_hud.json}. The defaults are the full HUD,
 * so a fresh install gets every element.
 *
 * <p>The file is read once on first {@link #getOrLoad()} and cached for the session — toggle
 * lookups happen every frame, so restart to pick up an edit. A missing file is written with the
 * defaults; fields missing from an existing file keep their default values, and malformed JSON
 * falls back to the defaults without rewriting the file.
 */
@Environment(EnvType.CLIENT)
public final class ClientHudConfig {
    /**
     * Gson maps JSON keys straight to the public field names, so renaming a field drops that
     * setting from existing files. Pretty printing keeps the written file readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Hit-marker flash on confirmed shots. */
    public boolean show_hit_marker = true;

    /** Damage digits when an enemy takes damage. */
    public boolean show_damage_text = true;

    /** List of damage you have taken. */
    public boolean show_own_damage_list = true;

    /** Reload progress bars. */
    public boolean show_reload_bar = true;

    /** km/h speed readout. */
    public boolean show_speed = true;

    /** Vehicle diagram. */
    public boolean show_vehicle_diagram = true;

    /** Top-centre RED/BLUE ticket + cap strip during a battle. */
    public boolean show_battle_status = true;

    /** Flight instruments for the player's mounted air vehicle. */
    public boolean show_air_hud = true;

    /** Radar overlay, gated independently of {@link #show_air_hud}. */
    public boolean show_radar_hud = true;

    /** Missile-lock HUD elements. */
    public boolean show_missile_lock_hud = true;

    /** Gunner sight overlay. */
    public boolean show_gunner_sight_hud = true;

    /** Gauge stack. */
    public boolean show_gauge_hud = true;

    /** Centre reticle drawn for hull-fixed weapons. */
    public boolean show_fixed_weapon_reticle = true;

    /** CCIP impact-point marker. */
    public boolean show_ccip_marker = true;

    /** Gun-aim marker. */
    public boolean show_gun_aim_marker = true;

    /**
     * Set on first use and never cleared for the session.
     */
    private static ClientHudConfig cached;

    /**
     * Synchronized so concurrent first calls load the file only once. An I/O failure leaves
     * in-memory defaults with no retry until restart.
     */
    public static synchronized ClientHudConfig getOrLoad() {
        if (cached == null) {
            try {
                cached = loadOrCreateDefault(WTMCPaths.configDir());
            } catch (IOException e) {
                WTMCMod.LOGGER.warn("[wtmc] failed to load/create client_hud.json, using in-memory defaults", e);
                cached = new ClientHudConfig();
            }
        }
        return cached;
    }

    static ClientHudConfig loadOrCreateDefault(Path configDir) throws IOException {
        Path file = configDir.resolve("client_hud.json");
        // Only a missing file is written; an existing one is never rewritten here.
        if (!Files.exists(file)) {
            ClientHudConfig defaults = new ClientHudConfig();
            save(defaults, file);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ClientHudConfig cfg = GSON.fromJson(reader, ClientHudConfig.class);
            // An empty file parses to null and also yields the defaults.
            return cfg != null ? cfg : new ClientHudConfig();
        } catch (JsonSyntaxException e) {
            return new ClientHudConfig();
        }
    }

    static void save(ClientHudConfig config, Path file) throws IOException {
        // Creates the config directory first when the path has a parent.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
