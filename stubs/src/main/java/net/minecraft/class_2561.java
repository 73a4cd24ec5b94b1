// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.brigadier.Message;

/** Stand-in for Minecraft's Text (intermediary class_2561): a literal or translatable message with a style. */
public interface class_2561 extends Message, class_5348 {
    class_5250 method_27661();

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(key, args, true);
    }

    static class_5250 method_43470(String text) {
        return new class_5250(text, new Object[0], false);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key, new Object[0], true);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }
}
