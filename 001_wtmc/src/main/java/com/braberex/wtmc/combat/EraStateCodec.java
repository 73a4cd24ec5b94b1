/*
 * Converts a set of plates, each a node key with a group name, to a single string and back. encode
 * writes each component as URL-safe Base64 without padding, joining the two halves with '.' and
 * the entries with ';'; neither character is in that alphabet, so any key or name text survives
 * the round trip. decode splits the string on those characters, skips malformed entries and
 * returns a LinkedHashSet, which keeps the encoded order and drops duplicate plates.
 */
package com.braberex.wtmc.combat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class EraStateCodec {
    private EraStateCodec() {}

    public record Plate(String nodeKey, String groupName) {}

    public static String encode(Collection<Plate> plates) {
        StringBuilder builder = new StringBuilder();
        for (Plate plate : plates) {
            // Null plates and plates with a null component are skipped without any error.
            if (plate == null || plate.nodeKey() == null || plate.groupName() == null) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(';');
            }
            builder.append(component(plate.nodeKey())).append('.').append(component(plate.groupName()));
        }
        return builder.toString();
    }

    public static Set<Plate> decode(String encoded) {
        Set<Plate> plates = new LinkedHashSet<>();
        // Null or blank input gives an empty set, which matches what encode produces for an empty
        // collection.
        if (encoded == null || encoded.isBlank()) {
            return plates;
        }
        for (String entry : encoded.split(";")) {
            int separator = entry.indexOf('.');
            // An entry with an empty half is skipped; a plate whose key or group is the empty
            // string encodes to exactly such an entry, so it does not come back from decode.
            if (separator <= 0 || separator == entry.length() - 1) {
                continue;
            }
            try {
                plates.add(new Plate(
                        decodeComponent(entry.substring(0, separator)),
                        decodeComponent(entry.substring(separator + 1))));
            } catch (IllegalArgumentException ignored) {
                // Skip entries that are not valid Base64 and keep the rest.
            }
        }
        return plates;
    }

    private static String component(String value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeComponent(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
