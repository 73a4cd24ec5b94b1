// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Minecraft's Registry (intermediary class_2378): values by id. */
public class class_2378<T> {
    private final String name;
    private final Map<class_2960, T> values = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new java.util.IdentityHashMap<>();

    public class_2378(String name) {
        this.name = name;
    }

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        return registry.add(id, entry);
    }

    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        return registry.add(key.method_29177(), entry);
    }

    /**
     * This stub accepts registrations at any time, while Minecraft freezes its built-in registries
     * after startup and then rejects new entries.
     */
    private <E extends T> E add(class_2960 id, E entry) {
        if (values.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("duplicate " + name + " registration: " + id);
        }
        ids.put(entry, id);
        return entry;
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(values.get(id));
    }

    public T get(class_2960 id) {
        return values.get(id);
    }

    public class_2960 getId(T value) {
        return ids.get(value);
    }

    public Map<class_2960, T> entries() {
        return java.util.Collections.unmodifiableMap(values);
    }
}
