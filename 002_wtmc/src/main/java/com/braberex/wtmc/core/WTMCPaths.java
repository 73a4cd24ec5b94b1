/*
 * Resolves the packs, blueprints and config folders under the game directory's wtmc folder,
 * creating each one on the first call and caching its path in a static field after that.
 */
package com.braberex.wtmc.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Resolves WTMC's external user content directories under
 * {@code <gameDir>/wtmc/}, creating them on first access.
 */
public final class WTMCPaths {

    /**
     * Each of these stays null until its accessor first succeeds.
     */
    private static Path packsDir;
    private static Path blueprintsDir;
    private static Path configDir;

    private WTMCPaths() {}

    /**
     * Synchronized, so two threads making the first call cannot both resolve and cache the path.
     */
    public static synchronized Path packsDir() {
        if (packsDir == null) {
            packsDir = resolveAndCreate("packs");
        }
        return packsDir;
    }

    public static synchronized Path blueprintsDir() {
        if (blueprintsDir == null) {
            blueprintsDir = resolveAndCreate("blueprints");
        }
        return blueprintsDir;
    }

    public static synchronized Path configDir() {
        if (configDir == null) {
            configDir = resolveAndCreate("config");
        }
        return configDir;
    }

    private static Path resolveAndCreate(String subdir) {
        Path dir = FabricLoader.getInstance().getGameDir()
                .resolve("wtmc")
                .resolve(subdir);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // On failure the field stays null, so a later call tries to create the folder again.
            throw new UncheckedIOException(
                    "failed to create wtmc/" + subdir + " directory at " + dir, e);
        }
        return dir;
    }
}
