package com.braberex.wtmc.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ships example content inside the mod jar under {@code wtmc_bundled/} and,
 * on startup, copies any file that does not already exist into the game's
 * {@code wtmc/} directory. Existing files are never overwritten, so the user
 * may edit or replace the exemplars freely.
 */
public final class BundledContent {

    private static final Logger LOGGER = LoggerFactory.getLogger("wtmc");

    /** Resource root inside the jar (mirrors the real {@code wtmc/} layout). */
    private static final String BUNDLE_ROOT = "wtmc_bundled";

    private BundledContent() {}

    /** Extract the bundled exemplars into the live {@code wtmc/} tree
     *  without overwriting files the user has already placed there. */
    public static void extractIfMissing() {
        ModContainer mod = FabricLoader.getInstance()
                .getModContainer("wtmc").orElse(null);
        // Without the "wtmc" mod container, extraction is skipped and nothing is logged.
        if (mod == null) return;
        Path bundleRoot = mod.findPath(BUNDLE_ROOT).orElse(null);
        if (bundleRoot == null) {
            LOGGER.info("[wtmc] No bundled content in this build "
                    + "(dev tree without processResources?).");
            return;
        }
        // The target is the parent of packsDir(), so this call also creates wtmc/packs before any
        // file is copied.
        Path wtmcDir = WTMCPaths.packsDir().getParent();

        try {
            int copied = copyMissing(bundleRoot, wtmcDir);
            if (copied > 0) {
                LOGGER.info("[wtmc] Extracted {} bundled file(s) into {}.",
                        copied, wtmcDir);
            }
        } catch (IOException e) {
            LOGGER.error("[wtmc] Failed to extract bundled content: {}",
                    e.getMessage(), e);
        }
    }

    /** Walks {@code from} and copies every file that does not exist at the
     *  matching relative path under {@code to}. Returns the number of
     *  files actually written. */
    static int copyMissing(Path from, Path to) throws IOException {
        // A one-element array lets the anonymous visitor increment a counter that belongs to this
        // method.
        final int[] copied = {0};
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                // The relative path is passed as a string because the bundle path may live on the
                // jar's file system, and resolving a Path from another provider onto a
                // default-file-system path throws ProviderMismatchException.
                Path target = to.resolve(from.relativize(file).toString());
                // Existence is checked per file, so a partly extracted tree only gets its missing
                // files filled in on the next start.
                if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target);
                    copied[0]++;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return copied[0];
    }
}
