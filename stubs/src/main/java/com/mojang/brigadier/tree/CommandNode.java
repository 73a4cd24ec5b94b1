// Stand-in for Mojang's brigadier library (not to be had here): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A literal word or a typed argument, its children, its requirement and what it runs. */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /** Adds a child; a literal of the same name merges into the one there. */
    public void addChild(CommandNode<S> node) {
        for (CommandNode<S> child : children) {
            if (child.type == null && node.type == null && child.name.equals(node.name)) {
                node.children.forEach(child::addChild);
                return;
            }
        }
        children.add(node);
    }

    /** Reads this node's part of the line; literals match their word, arguments store their value. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            if (word.equals(name)) {
                return true;
            }
            reader.setCursor(start);
            return false;
        }
        arguments.put(name, type.parse(reader));
        return true;
    }
}
