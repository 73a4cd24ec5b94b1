// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

/** Stand-in for Minecraft's EntityType (intermediary class_1299): how to make an entity, and its size. */
public class class_1299<T extends class_1297> {
    /** The player type: players are made by the server, not by their type. */
    public static final class_1299<class_1657> field_6097 = class_1300.<class_1657>method_5903((type, world) -> {
        throw new UnsupportedOperationException("players are not made by their entity type");
    }, class_1311.field_17715).method_17687(0.6f, 1.8f)
            .method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("minecraft", "player"))); // PLAYER

    private final class_4049<T> factory;
    private final float width;
    private final float height;
    private final class_5321<class_1299<?>> key;

    private class_1299(class_4049<T> factory, float width, float height, class_5321<class_1299<?>> key) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.key = key;
    }

    /** Makes a new entity of this type in the world. */
    public T create(class_1937 world) {
        return factory.create(this, world);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public class_5321<class_1299<?>> key() {
        return key;
    }

    @Override
    public String toString() {
        return key == null ? "entity" : key.method_29177().toString();
    }

    /** Makes an entity of a type in a world. */
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    /** Builds an entity type. */
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private float width = 0.6f;
        private float height = 1.8f;

        private class_1300(class_4049<T> factory) {
            this.factory = factory;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 group) {
            return new class_1300<>(factory);
        }

        public class_1300<T> method_5901() {
            return this;
        }

        public class_1300<T> method_17687(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public class_1300<T> method_27299(int range) {
            return this;
        }

        public class_1300<T> method_27300(int interval) {
            return this;
        }

        public class_1299<T> method_5905(class_5321<class_1299<?>> key) {
            return new class_1299<>(factory, width, height, key);
        }
    }
}
