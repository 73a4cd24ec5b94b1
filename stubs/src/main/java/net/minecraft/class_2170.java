// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import java.util.function.Predicate;

/** Stand-in for Minecraft's CommandManager (intermediary class_2170): builds server command nodes. */
public final class class_2170 {
    public static final int field_31839 = 2; // GAMEMASTERS_CHECK: the permission level of game masters

    private class_2170() {
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) { // literal
        return LiteralArgumentBuilder.literal(literal);
    }

    public static Predicate<class_2168> method_71774(int level) { // requirePermissionLevel
        return source -> source.method_9259(level);
    }

    /** Which kind of server the commands are registered for. */
    public enum class_5364 {
        field_25419, // ALL
        field_25420, // DEDICATED
        field_25421  // INTEGRATED
    }
}
