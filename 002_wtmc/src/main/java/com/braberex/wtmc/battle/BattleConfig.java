/*
 * Holds battle tunables as public fields that Gson fills by name from battle.json. If the file is
 * missing, loadOrCreateDefault writes a default copy and returns it. If the file is empty or holds
 * malformed JSON, it returns defaults without touching the file. Keys absent from the JSON keep
 * their field initializer values.
 */
package com.braberex.wtmc.battle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gameplay tunables loaded from {@code battle.json} in the config directory.
 * A missing file is created with defaults; an unparsable one yields defaults.
 */
public final class BattleConfig {
    /**
     * Pretty printing writes indented JSON, so the file is easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * JSON keys must match these field names exactly; unknown keys are ignored.
     */
    public boolean friendlyFire = false;
    /**
     * 200 ticks is 10 seconds at the standard 20 ticks per second.
     */
    public int respawnDelayTicks = 200;

    // Battle tickets.
    public int startTickets = 100;
    public int ticketsPerKill = 5;
    public int ticketBleedPerInterval = 1;
    public int bleedIntervalTicks = 100;

    // Capture-point contest.
    public double captureRadiusM = 12.0;
    public int captureTicks = 200;
    public int capturePerTick = 1;

    // SP economy.
    public int startSp = 800;
    public int spPerKill = 150;
    public int spPerCapture = 100;
    public double spMassCoeff = 8.0;
    public double spCaliberCoeff = 1.2;
    public double spGunCoeff = 20.0;
    public int spMinCost = 100;
    public int spMaxCost = 600;

    public static BattleConfig loadOrCreateDefault(Path configDir) throws IOException {
        Path file = configDir.resolve("battle.json");
        if (!Files.exists(file)) {
            BattleConfig defaults = new BattleConfig();
            save(defaults, file);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            BattleConfig cfg = GSON.fromJson(reader, BattleConfig.class);
            // An empty file makes fromJson return null, which falls back to defaults.
            return cfg != null ? cfg : new BattleConfig();
        } catch (JsonSyntaxException e) {
            return new BattleConfig();
        }
    }

    public static void save(BattleConfig config, Path file) throws IOException {
        // A bare file name has no parent, so there is no directory to create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        // Opening the writer replaces any existing content in the file.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
