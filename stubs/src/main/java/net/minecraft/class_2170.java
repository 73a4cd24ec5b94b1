// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's CommandManager (intermediary class_2170). */
public class class_2170 {
    public static final int field_31839 = 2; // GAMEMASTERS_CHECK (permission level 2)
    public class_2170() { }
    public static <T> com.mojang.brigadier.builder.RequiredArgumentBuilder<class_2168, T> method_9244(String a0, com.mojang.brigadier.arguments.ArgumentType<T> a1) { return null; } // argument
    public static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> method_9247(String a0) { return null; } // literal
    public static java.util.function.Predicate<class_2168> method_71774(int a0) { return null; } // requirePermissionLevel
  public enum class_5364 {
        ;
    }
}
