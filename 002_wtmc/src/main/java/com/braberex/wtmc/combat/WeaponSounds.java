package com.braberex.wtmc.combat;

import java.util.Locale;
import java.util.Set;

/**
 * Pure helper: turn a weapon's sound selection into the canonical WTMC sound key. Two layers:
 *
 * <ol>
 *   <li><b>Override</b> ({@code WeaponSpec.soundFire}):
 *       a short WTMC name ({@code "cannon"} / {@code "autocannon"} / {@code "mg"} / {@code "rocket"} /
 *       {@code "missile"} / {@code "bomb"}) or a full {@code wtmc:weapon.*} id passed through.</li>
 *   <li><b>Family default</b> (no or unrecognised override): derived from the weapon type —
 *       autocannon → autocannon, mg → mg, rocket → rocket, missile → missile,
 *       bomb → bomb, everything else → cannon.</li>
 * </ol>
 *
 * <p>An unknown key is never returned: an unrecognised override resolves to the family default.</p>
 */
public final class WeaponSounds {

    private WeaponSounds() {}

    /** Canonical WTMC weapon sound keys. */
    public static final Set<String> KNOWN_KEYS = Set.of(
            "weapon.cannon",
            "weapon.autocannon",
            "weapon.mg",
            "weapon.rocket",
            "weapon.missile",
            "weapon.bomb"
    );

    /** Default weapon sound key. */
    public static final String DEFAULT_KEY = "weapon.cannon";

    /**
     * @param type       the weapon type ({@code cannon} / {@code autocannon} / {@code mg} …),
     *                   used for the no-override family default
     * @param soundFire  the {@code WeaponSpec.soundFire} override (may be null)
     * @return the canonical WTMC weapon sound-event key
     */
    public static String keyFor(String type, String soundFire) {
        if (soundFire != null && !soundFire.isBlank()) {
            String k = normalize(soundFire);
            // A recognised key wins. An override that normalizes to anything outside KNOWN_KEYS,
            // such as "diesel" or "weapon.flak", falls through to the type default.
            if (KNOWN_KEYS.contains(k)) return k;
        }
        return typeKey(type);
    }

    /** Map a short WTMC name (or a {@code wtmc:weapon.*} id) to its canonical event id. */
    static String normalize(String soundFire) {
        // Unlike typeKey, the override is trimmed as well as lower-cased with Locale.ROOT.
        String x = soundFire.trim().toLowerCase(Locale.ROOT);
        if (x.startsWith("wtmc:")) x = x.substring("wtmc:".length());
        return switch (x) {
            case "cannon" -> "weapon.cannon";
            case "autocannon" -> "weapon.autocannon";
            // "machine_gun" is accepted alongside "mg" in both the override and the type mapping.
            case "mg", "machine_gun" -> "weapon.mg";
            case "rocket" -> "weapon.rocket";
            case "missile" -> "weapon.missile";
            case "bomb" -> "weapon.bomb";
            default -> x; // pass-through (a full id, validated against KNOWN_KEYS by the caller)
        };
    }

    /** Family-default event key for a weapon type string. */
    static String typeKey(String type) {
        // A null type is treated as empty and gets the cannon key. The type is not trimmed, so "
        // mg" also falls to cannon.
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "autocannon" -> "weapon.autocannon";
            case "mg", "machine_gun" -> "weapon.mg";
            case "rocket" -> "weapon.rocket";
            case "missile" -> "weapon.missile";
            case "bomb" -> "weapon.bomb";
            default -> "weapon.cannon"; // "cannon" + any unknown type
        };
    }
}
