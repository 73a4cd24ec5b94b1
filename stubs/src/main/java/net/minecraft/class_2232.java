// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import net.minecraft.*;

/** Stand-in for Minecraft's IdentifierArgumentType (intermediary class_2232). */
public class class_2232 implements com.mojang.brigadier.arguments.ArgumentType<class_2960> {
    public class_2232() { }
    public static class_2232 method_9441() { return new class_2232(); } // identifier
    public static class_2960 method_9443(com.mojang.brigadier.context.CommandContext<?> a0, String a1) {
        return a0.getArgument(a1, class_2960.class);
    }

    @Override
    public class_2960 parse(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String token = reader.readUnquotedString();
        try {
            return class_2960.method_60654(token);
        } catch (IllegalArgumentException e) {
            throw new com.mojang.brigadier.exceptions.CommandSyntaxException(e.getMessage());
        }
    } // getIdentifier
}
