// Stand-in for Mojang's brigadier library (not to be had here): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

/** Holds the registered command trees and runs a command line against them. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** True when the first word of the line names a registered command. */
    public boolean hasCommand(String input) {
        String first = input.trim().split(" ", 2)[0];
        return root.getChildren().stream().anyMatch(n -> n.getName().equals(first));
    }

    /**
     * Parses the line down the tree, trying each child that the source may use in order, and runs the
     * command of the node where the line ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(root, new StringReader(input), source, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            return node;
        }
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            int start = reader.getCursor();
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                if (child.parse(reader, tried) && (!reader.canRead() || reader.peek() == ' ')) {
                    CommandNode<S> end = walk(child, reader, source, tried);
                    if (end != null) {
                        arguments.putAll(tried);
                        return end;
                    }
                }
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
            reader.setCursor(start);
        }
        if (firstError != null) {
            throw firstError;
        }
        return null;
    }
}
