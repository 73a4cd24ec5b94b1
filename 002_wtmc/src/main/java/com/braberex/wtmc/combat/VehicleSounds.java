package com.braberex.wtmc.combat;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure helper: turn a vehicle's chosen engine / move / destroy sound key (stored on the
 * {@link com.braberex.wtmc.vehicle.VehicleEntity}) into the canonical WTMC sound key.
 * An unknown or empty key always resolves to the role's default, so the sound is never silent.
 */
public final class VehicleSounds {

    private VehicleSounds() {}

    // ===== Engine: diesel / gas / turbine =====
    public static final Set<String> ENGINE_KEYS = Set.of("engine.diesel", "engine.gas", "engine.turbine");
    /**
     * An unknown or blank override falls back to this key for the engine role.
     */
    public static final String ENGINE_DEFAULT = "engine.diesel";

    /** @return the canonical engine sound-event key for an override, defaulting to diesel when unknown / empty. */
    public static String engineKey(Map<String, String> sounds) {
        return resolve(sounds, "engine", ENGINE_KEYS, ENGINE_DEFAULT);
    }

    /**
     * Resolve an engine key from a raw override: a short name ({@code "diesel"}/{@code "gas"}/{@code "turbine"})
     * or a {@code wtmc:engine.<short>} id. A recognised engine key passes through, anything else (a
     * non-engine key, empty, unknown) falls back to the default diesel loop.
     */
    public static String engineKeyFromOverride(String override) {
        return resolveOverride(override, "engine", ENGINE_KEYS, ENGINE_DEFAULT);
    }

    // ===== Move: track / wheel =====
    public static final Set<String> MOVE_KEYS = Set.of("move.track", "move.wheel");
    public static final String MOVE_DEFAULT = "move.track";

    public static String moveKey(Map<String, String> sounds) {
        return resolve(sounds, "move", MOVE_KEYS, MOVE_DEFAULT);
    }

    // ===== Destroy: single "vehicle destroyed" key =====
    public static final Set<String> DESTROY_KEYS = Set.of("destroy.vehicle");
    public static final String DESTROY_DEFAULT = "destroy.vehicle";

    public static String destroyKey(Map<String, String> sounds) {
        return resolve(sounds, "destroy", DESTROY_KEYS, DESTROY_DEFAULT);
    }

    private static String resolve(Map<String, String> sounds, String role, Set<String> known, String def) {
        // A null map and a missing role entry both reach resolveOverride as null, so both yield
        // the role's default.
        return resolveOverride(sounds == null ? null : sounds.get(role), role, known, def);
    }

    private static String resolveOverride(String override, String role, Set<String> known, String def) {
        if (override == null || override.isBlank()) {
            return def;
        }
        // Only keys in the role's own set are accepted. For example, "track" under the engine role
        // becomes "move.track", fails ENGINE_KEYS and falls back to "engine.diesel".
        String k = normalize(override, role);
        return known.contains(k) ? k : def;
    }

    /**
     * Map an override to a canonical {@code role.short} key: a full {@code role.x} / {@code wtmc:role.x}
     * passes through (namespace stripped, lower-cased); otherwise a bare short name is mapped per role
     * (engine: diesel/gas/turbine; move: track/wheel), and anything else becomes {@code role.<input>}
     * so a non-matching key never resolves and the caller falls back to the default.
     */
    static String normalize(String override, String role) {
        // Trimming and lower-casing with Locale.ROOT make " WTMC:Engine.Gas " equal to
        // "engine.gas" whatever the default locale is.
        String x = override.trim().toLowerCase(Locale.ROOT);
        if (x.startsWith("wtmc:")) x = x.substring("wtmc:".length());
        if (x.contains(".")) return x; // already a full id — validated against the role's known set by the caller
        // Short names map by word, not by role. The role is only prefixed to an unlisted word, so
        // "v8" under the engine role becomes "engine.v8", which no known set contains.
        return switch (x) {
            case "diesel" -> "engine.diesel";
            // "gas" on its own is the gas engine; only "gas_turbine" reaches the turbine key.
            case "gas", "gasoline", "petrol" -> "engine.gas";
            case "turbine", "gas_turbine", "jet" -> "engine.turbine";
            case "track", "steel", "tracks" -> "move.track";
            case "wheel", "wheeled", "tire" -> "move.wheel";
            default -> role + "." + x;
        };
    }
}
