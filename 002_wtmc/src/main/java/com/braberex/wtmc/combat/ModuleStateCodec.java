package com.braberex.wtmc.combat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Compact string form for per-instance module states. Only entries that are
 * NOT {@link ModuleDamageLogic.ModuleState#OK} are written, as
 * {@code key=STATE} pairs separated by {@code ;}.
 */
public final class ModuleStateCodec {

    private ModuleStateCodec() {}

    /**
     * Serialises the module-state map to a compact string. Only non-OK modules
     * are emitted. Empty map → empty string.
     */
    public static String encode(Map<String, ModuleDamageLogic.ModuleState> states) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (var e : states.entrySet()) {
            // Omitting OK keeps the string short. After decode, stateOf turns the absent keys back
            // into OK. Example: {a=OK, b=DAMAGED, c=DESTROYED} encodes as "b=DAMAGED;c=DESTROYED".
            if (e.getValue() == ModuleDamageLogic.ModuleState.OK) continue;
            if (!first) sb.append(';');
            first = false;
            // Keys are written unescaped. They must not contain ';' or '=' to decode back to the
            // same entry.
            sb.append(e.getKey()).append('=').append(e.getValue().name());
        }
        return sb.toString();
    }

    /** Reverse of {@link #encode(Map)}. Unknown states / malformed entries are skipped. */
    public static Map<String, ModuleDamageLogic.ModuleState> decode(String encoded) {
        // LinkedHashMap keeps the entries in the order they appear in the string.
        Map<String, ModuleDamageLogic.ModuleState> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return out;
        // Empty segments, as in "a=DAMAGED;;b=OK", are skipped below.
        for (String entry : encoded.split(";")) {
            if (entry.isEmpty()) continue;
            // The entry splits at the first '=', so everything after it is the state name.
            int eq = entry.indexOf('=');
            if (eq < 0) continue;
            String key = entry.substring(0, eq);
            String stateName = entry.substring(eq + 1);
            try {
                out.put(key, ModuleDamageLogic.ModuleState.valueOf(stateName));
            } catch (IllegalArgumentException ignored) {
                // Drop unknown state names silently.
            }
        }
        return out;
    }

    /** Convenience accessor that defaults missing keys to OK. */
    public static ModuleDamageLogic.ModuleState stateOf(
            Map<String, ModuleDamageLogic.ModuleState> states, String key) {
        return states.getOrDefault(key, ModuleDamageLogic.ModuleState.OK);
    }
}
