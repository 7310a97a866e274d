// Stand-in of Brigadier: the command tree; parses a line (literals and arguments split by spaces) and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralCommandNode<S>> roots = new ArrayList<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        roots.add(node);
        return node;
    }

    /** Stand-in: whether a command starting with this literal is registered. */
    public boolean has(String literal) {
        return roots.stream().anyMatch(n -> n.getLiteral().equals(literal));
    }

    /** Runs {@code input} (without the slash); an unknown or incomplete command throws. */
    public int execute(String input) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<? extends CommandNode<S>> choices = roots;
        CommandNode<S> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                reader.skip();
            }
            CommandNode<S> match = null;
            // Children are tried in the order they were added, and the first one that parses wins.
            // Brigadier instead prefers a matching literal over argument siblings, so here a
            // greedy argument added before a literal sibling swallows it.
            for (CommandNode<S> child : choices) {
                int start = reader.getCursor();
                if (child.parse(reader, arguments)) {
                    match = child;
                    break;
                }
                reader.setCursor(start);
            }
            if (match == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = match;
            choices = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        // Brigadier's execute also takes a command source; this one takes only the line, so
        // commands run without a source.
        return node.getCommand().run(new CommandContext<>(arguments));
    }
}
