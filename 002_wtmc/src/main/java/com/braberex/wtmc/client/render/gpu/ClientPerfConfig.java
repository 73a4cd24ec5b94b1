package com.braberex.wtmc.client.render.gpu;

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
 * Client-local performance feature flags, persisted as
 * {@code client_perf.json} under the WTMC config directory.
 *
 * <ul>
 *   <li>Auto-created with {@link #gpu_resident_static_mesh} = true. Set it to
 *       {@code false} to fall back to the CPU render path.</li>
 *   <li>{@link #back_face_culling} selects the culling or non-culling
 *       pipeline of the GPU-resident renderer.</li>
 * </ul>
 *
 * The shaderpack-active check is deliberately not a config option -- it is
 * derived live from Iris at each call site (see {@link ShaderpackDetection}).
 */
@Environment(EnvType.CLIENT)
public final class ClientPerfConfig {
    /**
     * Gson skips static fields, so the file only ever holds gpu_resident_static_mesh and
     * back_face_culling.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Outer switch for the GPU-resident static mesh renderer (default on).
     *  {@code false} is a supported value that selects the CPU render path. */
    public boolean gpu_resident_static_mesh = true;

    /**
     * Sub-switch over {@link #gpu_resident_static_mesh}: renderer back-face
     * culling (default true).
     */
    public boolean back_face_culling = true;

    /**
     * Loaded at most once per process under the class lock, so edits to client_perf.json after the
     * first call are not picked up.
     */
    private static ClientPerfConfig cached;
    /** Once a GPU-path draw error is seen mid-session, the rest of the
     *  session falls back to the CPU path instead of re-erroring every
     *  frame. */
    private static volatile boolean sessionDisabled = false;

    public static synchronized ClientPerfConfig getOrLoad() {
        if (cached == null) {
            try {
                cached = loadOrCreateDefault(WTMCPaths.configDir());
            } catch (IOException e) {
                // The in-memory defaults are cached as well, so a failed load is not retried on
                // later calls.
                WTMCMod.LOGGER.warn("[wtmc] failed to load/create client_perf.json, using in-memory defaults", e);
                cached = new ClientPerfConfig();
            }
        }
        return cached;
    }

    /** True only when the outer {@link #gpu_resident_static_mesh} switch is
     *  on AND no mid-session GPU-path error has disabled it.
     *
     *  <p>Shaderpack-on is NOT checked here -- that gate is
     *  {@link ShaderpackDetection#isShaderpackActive()}. */
    public static boolean isGpuResidentStaticMeshEnabled() {
        return !sessionDisabled && getOrLoad().gpu_resident_static_mesh;
    }

    /** Renderer back-face-culling sub-flag (see the field doc). Only
     *  meaningful when {@link #isGpuResidentStaticMeshEnabled()} is
     *  already true. */
    public static boolean isBackFaceCullingEnabled() {
        // Does not consult the session latch, so this can stay true after a GPU-path error has
        // disabled the path.
        return getOrLoad().back_face_culling;
    }

    /** Called from a GPU-path draw error handler to disable the path for
     *  the rest of this session. */
    public static void disableForSessionOnError() {
        // Volatile so a render-thread error is seen by readers on any thread; only the test hook
        // clears it.
        sessionDisabled = true;
    }

    /** Resets the session-disable latch -- for tests only. */
    static void resetSessionDisabledForTest() {
        sessionDisabled = false;
    }

    static ClientPerfConfig loadOrCreateDefault(Path configDir) throws IOException {
        Path file = configDir.resolve("client_perf.json");
        if (!Files.exists(file)) {
            ClientPerfConfig defaults = new ClientPerfConfig();
            save(defaults, file);
            return defaults;
        }
        // An IOException opening the file propagates to getOrLoad, which falls back to defaults.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson builds the object with the no-arg constructor, so keys missing from the file
            // keep their true defaults; an empty file or a bare null yields null here.
            ClientPerfConfig cfg = GSON.fromJson(reader, ClientPerfConfig.class);
            return cfg != null ? cfg : new ClientPerfConfig();
        } catch (JsonSyntaxException e) {
            // A corrupt/hand-edited file falls back to defaults, in-memory only.
            return new ClientPerfConfig();
        }
    }

    static void save(ClientPerfConfig config, Path file) throws IOException {
        // getParent is null for a bare file name, which resolves against the working directory.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
