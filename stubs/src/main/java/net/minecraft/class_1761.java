// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's ItemGroup (intermediary class_1761): a creative tab. */
public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> icon;

    private class_1761(class_2561 displayName, Supplier<class_1799> icon) {
        this.displayName = displayName;
        this.icon = icon;
    }

    public class_2561 displayName() {
        return displayName;
    }

    public class_1799 icon() {
        return icon == null ? class_1799.field_8037 : icon.get();
    }

    /** The entries of a tab as it is filled. */
    public interface class_7704 {
        void method_45420(class_1799 stack);

        void method_45421(class_1935 item);
    }

    /** Builds a tab. */
    public static class class_7913 {
        private class_2561 displayName = class_2561.method_43470("");
        private Supplier<class_1799> icon;

        public class_7913 method_47320(Supplier<class_1799> icon) {
            this.icon = icon;
            return this;
        }

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(displayName, icon);
        }
    }
}
