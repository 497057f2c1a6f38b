// Stand-in for the host's Brigadier CommandDispatcher, written from the project's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered command trees. A line is split at single spaces and followed word by word down the
 * trees, through the words the source may use; a word in an argument's place is read as that argument's
 * value. Trees registered under the same first word are followed together, and where several define what
 * runs, the last registered wins.
 */
public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** The first words of the registered commands. */
    public List<String> rootLiterals() {
        return roots.stream().map(LiteralArgumentBuilder::getLiteral).distinct().toList();
    }

    /** Runs the line as the source; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Every argument is exactly one space-separated word here, whereas Brigadier reads
        // arguments with a StringReader, so its values can span spaces, as quoted or greedy
        // strings do.
        String[] words = input.split(" ", -1);
        List<? extends ArgumentBuilder<S, ?>> candidates = roots;
        List<ArgumentBuilder<S, ?>> reached = List.of();
        Map<String, Object> arguments = new HashMap<>();
        int position = 0;
        for (String word : words) {
            List<ArgumentBuilder<S, ?>> next = new ArrayList<>();
            CommandSyntaxException refused = null;
            for (ArgumentBuilder<S, ?> node : candidates) {
                if (!node.getRequirement().test(source)) continue;
                // A literal and an argument that both fit the same word are followed together
                // here, whereas Brigadier takes only the matching literal when there is one and
                // tries the arguments otherwise.
                if (node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next.add(node);
                } else if (node instanceof RequiredArgumentBuilder<?, ?> argument) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next.add(node);
                    } catch (CommandSyntaxException e) {
                        refused = e;
                    }
                }
            }
            if (next.isEmpty()) {
                if (refused != null) throw refused;
                throw new CommandSyntaxException((reached.isEmpty() ? "Unknown command" : "Incorrect argument for command")
                        + " at position " + position + ": " + input.substring(0, position) + "<--[HERE]");
            }
            reached = next;
            List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
            for (ArgumentBuilder<S, ?> node : next) children.addAll(node.getArguments());
            candidates = children;
            position += word.length() + 1;
        }
        Command<S> command = null;
        for (ArgumentBuilder<S, ?> node : reached) {
            if (node.getCommand() != null) command = node.getCommand();
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at position " + input.length() + ": "
                    + input + "<--[HERE]");
        }
        return command.run(new CommandContext<>(source, arguments));
    }
}
