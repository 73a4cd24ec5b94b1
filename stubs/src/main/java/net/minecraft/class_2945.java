// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's DataTracker (intermediary class_2945): an entity's synced values, each slot registered
 * per entity class. The host copies the values of a server entity to its client copy.
 */
public class class_2945 {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Map<class_2940<?>, Object> values;
    private final Map<class_2940<?>, Boolean> dirty = new HashMap<>();

    private class_2945(Map<class_2940<?>, Object> values) {
        this.values = values;
    }

    /** Registers a new slot for the class; ids follow on from the superclass's slots. */
    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> owner, class_2941<T> handler) {
        int id = NEXT_ID.computeIfAbsent(owner, c -> inheritedCount(c.getSuperclass()));
        NEXT_ID.put(owner, id + 1);
        return new class_2940<>(id, handler);
    }

    private static int inheritedCount(Class<?> type) {
        int count = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            count = Math.max(count, NEXT_ID.getOrDefault(c, 0));
        }
        return count;
    }

    public <T> void method_12778(class_2940<T> data, T value) {
        if (!values.containsKey(data)) {
            throw new IllegalArgumentException("tracked data " + data.id() + " was not added to this entity");
        }
        if (!java.util.Objects.equals(values.put(data, value), value)) {
            dirty.put(data, true);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        if (!values.containsKey(data)) {
            throw new IllegalArgumentException("tracked data " + data.id() + " was not added to this entity");
        }
        return (T) values.get(data);
    }

    /** All values, for the host that copies them to a client copy of the entity. */
    public Map<class_2940<?>, Object> entries() {
        return new LinkedHashMap<>(values);
    }

    /** The values changed since the last call (what the host sends to the client copy); forgets the changes. */
    public Map<class_2940<?>, Object> takeChanged() {
        Map<class_2940<?>, Object> out = new LinkedHashMap<>();
        for (class_2940<?> data : dirty.keySet()) {
            out.put(data, values.get(data));
        }
        dirty.clear();
        return out;
    }

    /** Sets a value without marking it changed (the client side of a sync). */
    public void putRaw(class_2940<?> data, Object value) {
        values.put(data, value);
    }

    /** Collects the default value of each slot an entity adds. */
    public static class class_9222 {
        private final Map<class_2940<?>, Object> values = new LinkedHashMap<>();

        public <T> class_9222 method_56912(class_2940<T> data, T value) {
            if (values.putIfAbsent(data, value) != null) {
                throw new IllegalArgumentException("tracked data " + data.id() + " added twice");
            }
            return this;
        }

        public class_2945 build() {
            return new class_2945(values);
        }
    }
}
