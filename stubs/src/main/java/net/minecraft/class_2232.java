// Stand-in for Minecraft 1.21.11 (not to be had here), under its intermediary names: only what the mod calls.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Minecraft's IdentifierArgumentType (intermediary class_2232): a namespace:path argument. */
public class class_2232 implements ArgumentType<class_2960> {
    public static class_2232 method_9441() {
        return new class_2232();
    }

    public static class_2960 method_9443(CommandContext<?> context, String name) {
        return context.getArgument(name, class_2960.class);
    }

    @Override
    public class_2960 parse(StringReader reader) throws CommandSyntaxException {
        String token = reader.readUnquotedString();
        try {
            return class_2960.method_60654(token);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage());
        }
    }
}
