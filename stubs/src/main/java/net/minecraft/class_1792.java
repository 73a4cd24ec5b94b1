// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's Item (intermediary class_1792): an item kind, its key and stack size. */
public class class_1792 implements class_1935 {
    private final class_5321<class_1792> key;
    private final int maxCount;

    public class_1792(class_1793 settings) {
        this.key = settings.key;
        this.maxCount = settings.maxCount;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public int maxCount() {
        return maxCount;
    }

    public class_5321<class_1792> key() {
        return key;
    }

    /** Right-click in air with the item held. */
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1269.field_5811;
    }

    /** Adds the item's tooltip lines. */
    public void method_67187(class_1799 stack, class_9635 context, class_10712 display, Consumer<class_2561> tooltip, class_1836 type) {
    }

    @Override
    public String toString() {
        return key == null ? "item" : key.method_29177().toString();
    }

    /** The settings an item is made with. */
    public static class class_1793 {
        private class_5321<class_1792> key;
        private int maxCount = 64;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }
    }

    /** What a tooltip is built in. */
    public interface class_9635 {
        class_9635 field_51353 = new class_9635() {
        };
    }
}
